/*
 * Builds the shared Apache HttpClient and the credentials sent with each request. createHttpClient
 * registers plain HTTP on port 80 and HTTPS on 443, where server certificates are checked against
 * a BKS trust store bundled as a raw resource. Both schemes feed a thread-safe connection pool
 * capped at maxConnections, with 10-second connect and read timeouts. getCredentials reads the
 * login email and password from SefPreferences, and falls back to fixed values when either is
 * absent.
 */
package ch.fenrezo.sef.rest;

import android.content.Context;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.util.SefPreferences;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientUtils {

    private static final String TAG = "HttpClientUtils";

    /**
     * Used both as the connect timeout and as the socket read timeout.
     */
    private static final int TIMEOUT_IN_MS = 10000;

    public static HttpClient createHttpClient(Context context, int maxConnections) {

        try {
            KeyStore localTrustStore = KeyStore.getInstance("BKS");
            // try-with-resources closes the resource stream even when load throws.
            try (InputStream trustStoreStream = context.getResources().openRawResource(R.raw.truststore)) {
                localTrustStore.load(trustStoreStream, "secret".toCharArray());
            }

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // For https, only server certificates that chain to the loaded trust store are
            // accepted.
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(localTrustStore);
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            HttpParams httpParameters = new BasicHttpParams();

            ConnManagerParams.setMaxTotalConnections(httpParameters, maxConnections);

            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_IN_MS);
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_IN_MS);

            // The thread-safe manager lets several RESTCall tasks use this one client at the same
            // time, up to the connection cap.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

            return new DefaultHttpClient(cm, httpParameters);
        } catch (Exception exc) {
            throw new RuntimeException("Failed to create the HTTP-Client", exc);
        }
    }

    public static UsernamePasswordCredentials getCredentials(Context context) {
        String username;
        String password;
        SefPreferences preferences  = new SefPreferences(context);
        // Email and password are checked independently. A missing one takes the fixed fallback
        // value, while the other still comes from preferences.
        if(preferences.getString("LoginEmail")!=null)
        {
            username = preferences.getString("LoginEmail");
        } else {
            username = "anyone@guest.example";
        }
        if(preferences.getString("LoginPassword")!=null)
        {
            password = preferences.getString("LoginPassword");
        } else {
            password = "anyone@guest.example";
        }
        UsernamePasswordCredentials credentials = null;
        // Both values are non-null at this point on every path, so this method always returns
        // credentials.
        if(username!=null&&password!=null)
            credentials = new UsernamePasswordCredentials(username, password);
        return credentials;
    }
}
