/*
 * Fetches the beacon list from the server on a background thread and hands it to a listener on the
 * UI thread. doInBackground sends an authenticated GET, parses the JSON body with Gson into the
 * Beacons wrapper and returns its list. A status of 300 or more, a missing body or any exception
 * yields null instead.
 */
package ch.fenrezo.sef.ibeacon;

import android.content.Context;
import android.os.AsyncTask;

import ch.fenrezo.sef.model.IBeacon;
import ch.fenrezo.sef.rest.HttpClientUtils;
import ch.fenrezo.sef.rest.ServiceLocator;
import ch.fenrezo.sef.util.SefLog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;

public class BeaconInfoLoader extends AsyncTask<Void, Void, List<IBeacon>> {

    private static final String TAG = "BeaconInfoLoader";

    private Context context;

    private OnBeaconLodedListener onLoadedListener;

    public BeaconInfoLoader(Context context, OnBeaconLodedListener mListener) {
        this.context = context;
        this.onLoadedListener = mListener;
    }

    @Override
    protected List<IBeacon> doInBackground(Void... params) {
        try {
            // A fresh client is created for each run, because only this one request is sent with
            // it.
            HttpClient httpClient = HttpClientUtils.createHttpClient(context, 1);

            String url = new ServiceLocator().getBeacons();
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader(BasicScheme.authenticate(HttpClientUtils.getCredentials(context), "UTF-8", false));

            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() < 300 && httpResponse.getEntity() != null) {
                String content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Beacons beacons = new Gson().fromJson(content, Beacons.class);

                // Exceptions thrown here, like those from the request or from parsing, reach the
                // catch below and lead to a null result.
                SefLog.info(TAG, beacons.toString());
                return beacons.getBeacons();
            }
        } catch (Exception e) {
            SefLog.error(TAG, "Error while loading beacons from server: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<IBeacon> iBeacons) {
        // Runs on the UI thread; the listener receives null when loading failed and must handle
        // that.
        onLoadedListener.beaconLoaded(iBeacons);
    }

    /**
     * Mirrors the JSON object, whose beacons field holds the list.
     */
    private class Beacons {

        private List<IBeacon> beacons;

        public Beacons() {
            beacons = new ArrayList<>();
        }

        public List<IBeacon> getBeacons() {
            return beacons;
        }

        public void setBeacons(List<IBeacon> beacons) {
            this.beacons = beacons;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Builds one line per beacon for the log in doInBackground.
            for (IBeacon b : beacons) {
                sb.append("BeaconId: " + b.getBeaconId() + " major: " + b.getMajor() + " minor: " + b.getMinor() + "\n");
            }
            return sb.toString();
        }
    }

    /**
     * Called once per loader run, with the loaded list or with null.
     */
    public interface OnBeaconLodedListener {
        void beaconLoaded(List<IBeacon> beaconLoaded);
    }

}
