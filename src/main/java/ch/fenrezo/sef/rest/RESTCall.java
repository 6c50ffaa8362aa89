/*
 * Runs one HTTP request as an AsyncTask. doInBackground builds a GET, POST, PUT or DELETE request
 * from the method, URL and optional body. It adds a basic-auth header when credentials are given,
 * executes the request on the shared client, and reads the status and UTF-8 body into a
 * RESTResponse. Failures become an error type instead of an exception, so a response is always
 * returned. onPostExecute, on the main thread, routes the result to onSuccess or onError and then
 * calls onComplete.
 */
package ch.fenrezo.sef.rest;

import android.os.AsyncTask;

import ch.fenrezo.sef.util.SefLog;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class RESTCall extends AsyncTask<Void, Void, RESTResponse> {

    private static final String CONTENT_TYPE = "application/json";

    private static final String TAG = RESTCall.class.getSimpleName();

    private final HttpClient client;
    private final HttpRequestCallback callback;
    private final UsernamePasswordCredentials credentials;

    /**
     * These fields are set only in the constructor, and each AsyncTask instance is executed once.
     */
    private HttpMethod httpMethod;
    private String url;
    private SefRestData data;

    public RESTCall(HttpClient client, HttpRequestCallback callback, UsernamePasswordCredentials credentials,
                    HttpMethod httpMedhod, String url, SefRestData data) {
        this.client = client;
        this.callback = callback;
        this.credentials = credentials;
        this.httpMethod = httpMedhod;
        this.url = url;
        this.data = data;
    }

    @Override
    protected RESTResponse doInBackground(Void... params) {

        RESTResponse response = new RESTResponse();

        if(data==null) {
            SefLog.info(TAG, httpMethod + ": " + url + ": ");
        } else {
            // A byte body is logged as the placeholder "byte[]".
            SefLog.info(TAG, httpMethod + ": " + url + ": " + (data.getString() != null ? data.getString() : "byte[]"));
        }

        HttpUriRequest request;
        try {


            // POST and PUT read data for the body. GET and DELETE ignore it.
            switch (httpMethod) {
                case POST:
                    request = postRequest(url, data);
                    break;
                case GET:
                    request = getRequest(url);
                    break;
                case PUT:
                    request = putRequest(url, data);
                    break;
                case DELETE:
                    request = deleteRequest(url);
                    break;
                default:
                    throw new RuntimeException("Unsupported HTTP Method " + httpMethod);
            }
            if(credentials!=null) {
                // Sent preemptively with every request, not after a 401 challenge. The false flag
                // marks the header as one for the server, not a proxy.
                request.addHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
            }
            HttpResponse execute = client.execute(request);
            // Any HTTP status, including 4xx and 5xx, arrives here as a normal response.
            // onPostExecute decides later whether it counts as success.
            response = readResponse(execute);
            SefLog.info("Response", String.valueOf(response.getStatusCode()) + ": " + response.getEntityContent());

        } catch (ConnectTimeoutException | SocketTimeoutException | SSLPeerUnverifiedException ex) {
            // Timeouts and certificate-verification failures are treated as network trouble
            // directly, without a ping.
            response.setServiceErrorType(RESTServiceError.Type.NO_NETWORK);
        } catch (Exception exc) {
            // Other failures trigger a GET to the server-availability URL, to tell network trouble
            // apart from a backend that is down.
            SefLog.error(TAG, httpMethod + " failed: " + exc.getMessage(), exc);
            try {
                // If the call fails, check if the backend is available -> ping the server
                request = getRequest(ServiceLocator.getServerAvailabilityCheckUrl());
                HttpResponse execute = client.execute(request);
                // The ping's status and body replace the response, but the error type set next is
                // NO_NETWORK whatever status the ping returned. Only an exception from the ping
                // yields SERVER_DOWN.
                response = readResponse(execute);
                // if the server is reachable, a network error is most likely
                response.setServiceErrorType(RESTServiceError.Type.NO_NETWORK);
            } catch (Exception exc2) {
                SefLog.error(TAG, httpMethod + " failed: " + exc2.getMessage(), exc2);
                // If also the ping to the server fail, we assume the backend is down
                response.setServiceErrorType(RESTServiceError.Type.SERVER_DOWN);
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(RESTResponse result) {
        if (result.getServiceErrorType() == RESTServiceError.Type.NO_ERROR) {
            // Status below 300 counts as success. For example, 204 goes to onSuccess, 401 becomes
            // UNAUTHORIZED, and 404 or 500 becomes OTHER.
            if (result.getStatusCode() < 300 ) {
                // Exceptions thrown by the callback are logged and swallowed here, so onComplete
                // is still reached.
                try {
                    callback.onSuccess(result);
                } catch (Exception e) {
                    SefLog.warn("RESTCall", "Error in method 'onSuccess': " + e.getMessage());
                }
            } else {
                try {
                    // If the response status code is 401 -> Unauthorized
                    if (result.getStatusCode() == 401) {
                        callback.onError(new RESTServiceError(RESTServiceError.Type.UNAUTHORIZED, result));
                    }
                    else {
                        callback.onError(new RESTServiceError(RESTServiceError.Type.OTHER, result));
                    }
                } catch (Exception e) {
                    SefLog.warn("RESTCall", "Error in method 'onError': " + e.getMessage());
                }
            }
        } else {
            try {
                callback.onError(new RESTServiceError(result.getServiceErrorType(), result));
            } catch (Exception e) {
                SefLog.warn("RESTCall", "Error in method 'onError': " + e.getMessage());
            }
        }
        // Runs after every branch. It sits outside the try blocks, so an exception from onComplete
        // is not caught here.
        callback.onComplete();
    }

    private HttpUriRequest postRequest(String url, SefRestData data) throws UnsupportedEncodingException {
        HttpPost httpPost;
        httpPost = new HttpPost(url);
        AbstractHttpEntity entity;
        // isString chooses between text encoded as UTF-8 and raw bytes. Both kinds are labelled
        // application/json.
        if (data.isString()) {
            entity = new StringEntity(data.getString(), "UTF-8");
        } else {
            entity = new ByteArrayEntity(data.getByteArray());
        }
        entity.setContentType(new BasicHeader("Content-Type", CONTENT_TYPE));
        httpPost.setEntity(entity);

        return httpPost;
    }

    private HttpUriRequest putRequest(String url, SefRestData data) throws Exception {
        HttpPut httpPut;
        httpPut = new HttpPut(url);

        AbstractHttpEntity entity;
        // Same body handling as postRequest.
        if (data.isString()) {
            entity = new StringEntity(data.getString(), "UTF-8");
        } else {
            entity = new ByteArrayEntity(data.getByteArray());
        }
        entity.setContentType(new BasicHeader("Content-Type", CONTENT_TYPE));
        httpPut.setEntity(entity);

        return httpPut;
    }

    private HttpUriRequest getRequest(String url) throws Exception {
        return new HttpGet(url);
    }

    private HttpUriRequest deleteRequest(String url) throws Exception {
        return new HttpDelete(url);
    }

    private RESTResponse readResponse(HttpResponse httpResponse) throws Exception {
        RESTResponse restResponse = new RESTResponse();
        restResponse.setStatusCode(httpResponse.getStatusLine().getStatusCode());
        // Some responses carry no entity, for example 204. In that case the entity content is left
        // unset.
        if (httpResponse.getEntity() != null) {
            restResponse.setEntityContent(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
        }
        return restResponse;
    }
}
