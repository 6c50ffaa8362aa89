/*
 * Entry point for REST calls. It holds one pooled HttpClient with five connections for its
 * lifetime and checks connectivity before each request. If online, it reads the current
 * credentials from preferences and starts a RESTCall task. Without a network it reports NO_NETWORK
 * at once, on the caller's thread, and then calls onComplete.
 */
package ch.fenrezo.sef.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.fenrezo.sef.util.SefLog;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;

public class  RESTInterface {

    private static final String TAG = "RESTInterface";

    private Context context;
    
    private HttpClient httpClient;

    public RESTInterface(Context context) {
        this.context = context;
        // 5 is the pool's maximum number of total connections.
        httpClient = HttpClientUtils.createHttpClient(context, 5);
    }

    public void executePOST(String uri, SefRestData data, HttpRequestCallback callback) {
        execute(HttpMethod.POST, uri, data, callback);
    }

    public void executePUT(String uri,SefRestData data, HttpRequestCallback callback) {
        execute(HttpMethod.PUT, uri, data, callback);
    }

    public void executeGET(String uri, HttpRequestCallback callback) {
        execute(HttpMethod.GET, uri, null, callback);
    }

    private void execute(HttpMethod method,String uri,SefRestData data, HttpRequestCallback callback) {
        if (isOnline()) {
            // Credentials are read on every request, so a changed login applies from the next call
            // on.
            UsernamePasswordCredentials credentials = HttpClientUtils.getCredentials(context);
            SefLog.info(TAG,"username: "+credentials.getUserName()+" userPrincipal: "+String.valueOf(credentials.getUserPrincipal()));
            new RESTCall(httpClient, callback, credentials, method, uri, data).execute();
        } else {
            try {
                // No response exists in this case, so the error carries null.
                callback.onError(new RESTServiceError(RESTServiceError.Type.NO_NETWORK, null));
            } catch (Exception e) {
                SefLog.warn(TAG, "Error in method 'onError': " + e.getMessage());
            }
            callback.onComplete();
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as online. The request may then run into
        // the timeouts set in HttpClientUtils.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
