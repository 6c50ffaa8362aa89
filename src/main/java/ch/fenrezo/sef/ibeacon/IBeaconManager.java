/*
 * Tracks which iBeacons the app reacts to and tells the backend when one of them is seen, at most
 * once an hour per beacon. recognizableRegions maps each known beacon to the time it was last
 * reported, where null means it may be reported at once. The map is filled at construction from
 * saved preferences or a built-in list. sendBackendNotification matches a scanned Region against
 * these beacons, lets shouldSend check and stamp the time, then POSTs the beacon with the date and
 * language. BeaconCallback clears the stamp on failure so the next sighting retries, and a
 * separate list records which Regions are being scanned.
 */
package ch.fenrezo.sef.ibeacon;

import android.util.Log;

import ch.fenrezo.sef.SEFApplication;
import ch.fenrezo.sef.model.IBeacon;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.rest.ServiceLocator;
import ch.fenrezo.sef.util.SefLog;
import ch.fenrezo.sef.util.SefPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Region;

/**
 * This class is to manage all available beacons for the SEF Application.
 */
public class IBeaconManager {

    private static final String TAG = "IBeaconManager";
    private static final String DEFAULT_SEF_BEACON_ID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    /**
     * This is 3,600,000 ms, one hour between reports for the same beacon.
     */
    private static final long TIME_BETWEEN_BACKEND_NOTIFICATIONS = 1 * 60 * 60 * 1000;
    public static final long TIME_BETWEEN_BACKGROUND_SCANS = 2 * 60 * 1000;

    private SEFApplication application;
    private List<String> beaconLayouts = new ArrayList<>();

    /**
     * Used only when no beacon list has been saved; all three share the UUID above and differ in
     * major and minor.
     */
    private static List<IBeacon> DEFAULT_BEACON_LIST = Arrays.asList(
            new IBeacon(DEFAULT_SEF_BEACON_ID, 33018, 40502),
            new IBeacon(DEFAULT_SEF_BEACON_ID, 37399, 16041),
            new IBeacon(DEFAULT_SEF_BEACON_ID, 18536, 10067));

    /**
     * This is the minimum distance to notify the backend.
     */
    public static final double MINIMUM_DISTANCE_TO_NOTIFY = 5;

    /**
     * In AltBeacon parser layout, bytes 2-3 must be 0215, id1 is bytes 4-19, id2 is bytes 20-21,
     * id3 is bytes 22-23 and the power is byte 24.
     */
    private static final String ESTIMOTE_BEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Values are last report times. Null means never reported, or a failed report, so the next
     * check sends.
     */
    private Map<IBeacon, Date> recognizableRegions = new HashMap<>();

    private List<Region> scanningRegions = new ArrayList<>();

    private ServiceLocator serviceLocator;
    private HttpRequestCallback postCallBack;

    public IBeaconManager(SEFApplication application) {
        beaconLayouts.add(ESTIMOTE_BEACON_LAYOUT);
        this.application = application;
        serviceLocator = new ServiceLocator();
        loadRecognizableRegion();
    }

    /**
     * Loads the saved IBeacons or, if none are saved, the list of the default beacons.
     */
    private void loadRecognizableRegion() {
        SefPreferences sefPrefs = new SefPreferences(this.application);
        // Only a null saved list selects the defaults; an empty saved list leaves no beacons at
        // all.
        boolean loadDefault = sefPrefs.getBeaconList() == null;

        if (loadDefault)
            Log.i(TAG, "Loading default Beacons");
        else
            Log.i(TAG, "Loading loaded beacons");

        List<IBeacon> beaconsToRegocnize = loadDefault ? DEFAULT_BEACON_LIST : sefPrefs.getBeaconList();

        for (IBeacon iBeacon : beaconsToRegocnize)
            this.addRecognizableRegion(iBeacon);
    }


    public boolean addRecognizableRegion(IBeacon iBeacon) {
        boolean retVal = false;
        if (iBeacon != null) {
            SefLog.info(TAG, "Added beacon: " + iBeacon);
            // Putting null means a beacon equal to an existing key has its stamp reset and may be
            // reported again immediately.
            recognizableRegions.put(iBeacon, null);
            retVal = true;
        }
        return retVal;
    }

    public Collection<IBeacon> getListOfRecognizableBeacons() {
        // Returns the map's live key view rather than a copy, so removing through it removes
        // beacons from this manager.
        return this.recognizableRegions.keySet();
    }

    public boolean sendBackendNotification(Region region) {
        boolean retVal = false;
        // shouldSend records the send time before the POST runs, so later sightings within the
        // hour are held back even while the request is still pending.
        if (containsRecognizableRegions(region) && shouldSend(region)) {
            String lang = Locale.getDefault().getLanguage();
            IBeacon iBeacon = new IBeacon();
            // The UUID is sent in upper case, and major and minor are sent as ints taken from the
            // region's second and third ids.
            iBeacon.setBeaconId(region.getId1().toString().toUpperCase());
            iBeacon.setMajor(region.getId2().toInt());
            iBeacon.setMinor(region.getId3().toInt());
            iBeacon.setCurrentdate(new Date());
            iBeacon.setLanguage(lang);
            SefRestData restData = new SefRestData(iBeacon);
            application.getRestInterface().executePOST(serviceLocator.getBeacons(), restData,
                    new BeaconCallback(region));
            // True means the POST was started, not that it succeeded.
            retVal = true;
        }
        return retVal;
    }

    public boolean isScanning(Region region) {
        return this.containsScanningRegions(region);
    }

    public boolean addScanningRegion(Region region) {
        // Adding does not check for duplicates, so a region added twice needs two removals.
        return this.scanningRegions.add(region);
    }

    public boolean removeScanningRegion(Region region) {
        return this.scanningRegions.remove(region);
    }

    public List<String> getBeaconLayouts() {
        return beaconLayouts;
    }

    /**
     * For example, if the last report was 30 minutes ago, the gap is 1,800,000 ms, which is not
     * above the hour, so this returns false. A gap of 61 minutes returns true and stores a new
     * stamp.
     */
    private boolean shouldSend(Region region) {
        boolean retVal = false;
        IBeacon iBeacon = getBeaconForRegion(region);
        if (iBeacon != null) {
            Date lastSended = this.recognizableRegions.get(iBeacon);
            if (lastSended != null) {
                long compare = new Date().getTime() - lastSended.getTime();
                if (compare > TIME_BETWEEN_BACKEND_NOTIFICATIONS) {
                    // The hour now counts from this send. The put uses the map's own key instance,
                    // so the same entry is updated.
                    this.recognizableRegions.put(iBeacon, new Date());
                    retVal = true;
                    SefLog.info(TAG, "Created date: return true");
                } else
                    SefLog.info(TAG, "Created date: return false");
            } else {
                this.recognizableRegions.put(iBeacon, new Date());
                retVal = true;
                SefLog.info(TAG, "Created date: return true");
            }
        }
        return retVal;
    }

    public boolean containsRecognizableRegions(Region toCheck) {
        boolean retVal = false;
        Set<IBeacon> regionSet = recognizableRegions.keySet();
        for (IBeacon iBeacon : regionSet) {
            // id1 is compared with the UUID ignoring case, and id2 and id3 are compared as decimal
            // text against major and minor, so a region with id2 33018 matches major 33018.
            if (toCheck.getId1().toString().equalsIgnoreCase(iBeacon.getBeaconId().toString())
                    && toCheck.getId2().toString().equalsIgnoreCase("" + iBeacon.getMajor())
                    && toCheck.getId3().toString().equalsIgnoreCase("" + iBeacon.getMinor())) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Uses the same matching as containsRecognizableRegions but returns the map key itself, or
     * null when nothing matches.
     */
    public IBeacon getBeaconForRegion(Region toCheck) {
        IBeacon retVal = null;
        Set<IBeacon> regionSet = recognizableRegions.keySet();
        for (IBeacon iBeacon : regionSet) {
            if (toCheck.getId1().toString().equalsIgnoreCase(iBeacon.getBeaconId().toString())
                    && toCheck.getId2().toString().equalsIgnoreCase("" + iBeacon.getMajor())
                    && toCheck.getId3().toString().equalsIgnoreCase("" + iBeacon.getMinor())) {
                retVal = iBeacon;
                break;
            }
        }
        return retVal;
    }

    public boolean containsScanningRegions(Region toCheck) {
        boolean retVal = false;
        // Compares all three ids as text ignoring case, whereas removeScanningRegion relies on
        // Region.equals.
        for (Region region : scanningRegions) {
            if (toCheck.getId1().toString().equalsIgnoreCase(region.getId1().toString())
                    && toCheck.getId2().toString().equalsIgnoreCase(region.getId2().toString())
                    && toCheck.getId3().toString().equalsIgnoreCase(region.getId3().toString())) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private class BeaconCallback extends HttpRequestCallback {

        private Region region;

        public BeaconCallback(Region region) {
            this.region = region;
        }

        /**
         * Nothing to do here, because shouldSend already stored the send time.
         */
        @Override
        public void onSuccess(RESTResponse restResponse) {
        }

        @Override
        public void onError(RESTServiceError serviceError) {
            // Finds the beacon again from the region with the same id matching used before
            // sending.
            IBeacon iBeacon = getBeaconForRegion(region);
            if (iBeacon != null) {
                Log.e(TAG, "Resend message");
                // Clearing the stamp lets the next sighting of this beacon send again instead of
                // waiting out the hour.
                recognizableRegions.put(iBeacon, null);
            }
        }
    }
}
