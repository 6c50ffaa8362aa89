/*
 * Receives one request's outcome: exactly one of onSuccess or onError, then onComplete.
 */
package ch.fenrezo.sef.rest;

public abstract class HttpRequestCallback {

    public abstract void onSuccess(RESTResponse responseData);

    public abstract void onError(RESTServiceError serviceError);

    public void onComplete() {
    }
}
