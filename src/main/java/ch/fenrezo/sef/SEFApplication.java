/*
 * Application singleton that lazily provides the shared REST interface and beacon manager. When
 * the user is a participant, has allowed beacons and the device supports Bluetooth LE, it sets up
 * AltBeacon background monitoring for every recognizable beacon's region. Entering a region starts
 * ranging, and leaving it stops ranging. After the beacon service connects, each ranged beacon
 * within the minimum distance triggers a backend notification for its region.
 * getIncompatibilityReason gates every beacon call, with null meaning supported.
 */
package ch.fenrezo.sef;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import ch.fenrezo.sef.ibeacon.IBeaconManager;
import ch.fenrezo.sef.model.IBeacon;
import ch.fenrezo.sef.rest.RESTInterface;
import ch.fenrezo.sef.util.LoginHelper;
import ch.fenrezo.sef.util.SefLog;
import ch.fenrezo.sef.util.SefPreferences;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class SEFApplication extends Application implements BootstrapNotifier, BeaconConsumer {
    private static final String TAG = "SEFApplication";

    /**
     * Static handle set at the very start of onCreate. getIBeaconManager and getInstance depend on
     * it.
     */
    private static SEFApplication instance;

    private RESTInterface restInterface;
    private IBeaconManager iBeaconManager;

    // own beacon handling
    private BeaconManager beaconManager;
    private RegionBootstrap regionBootstrap;
    private BackgroundPowerSaver backgroundPowerSaver;

    @Override
    public void onCreate() {
        // Assigned first because getIBeaconManager, used further down, builds its manager from
        // this field.
        instance = this;
        FlurryAgent.setReportLocation(false);

        SefPreferences sefPrefs = new SefPreferences(this);
        // All three checks must pass. A missing "BeaconsAllowed" preference counts as not allowed,
        // and an incompatible device skips beacon setup entirely.
        if (LoginHelper.isParticipant(this) && sefPrefs.getBoolean("BeaconsAllowed", false) && getIncompatibilityReason(this) == null) {
            SefLog.info(TAG, "Start monitoring beacons");

            beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.setBackgroundBetweenScanPeriod(IBeaconManager.TIME_BETWEEN_BACKGROUND_SCANS);
            for (String layout : getIBeaconManager().getBeaconLayouts()) {
                // Registers one parser per layout string supplied by IBeaconManager, so only
                // beacons matching those layouts are decoded.
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(layout));
            }
            BeaconManager.setDebug(false);
            // Binding is asynchronous. The range notifier is installed only later, in
            // onBeaconServiceConnect.
            beaconManager.bind(this);

            List<Region> regions = new ArrayList<Region>();
            for (IBeacon beacon : getIBeaconManager().getListOfRecognizableBeacons()) {
                // One region per recognizable beacon. The unique id is the beacon id followed by
                // major and minor as text, and the three identifiers are parsed from their string
                // forms.
                Region region = new Region(beacon.getBeaconId() + beacon.getMajor() + beacon.getMinor(), Identifier.parse(beacon.getBeaconId()),
                        Identifier.parse("" + beacon.getMajor()), Identifier.parse("" + beacon.getMinor()));
                regions.add(region);
            }

            // The bootstrap monitors these regions and reports enter and exit events back to this
            // class as its BootstrapNotifier.
            regionBootstrap = new RegionBootstrap(this, regions);
            backgroundPowerSaver = new BackgroundPowerSaver(this);
        }
    }

    /**
     * Does nothing if monitoring never started, was stopped already or the device is incompatible.
     * The service binding is released and the regions' monitoring disabled; beaconManager itself
     * is kept.
     */
    public void stopMonitoringBeacons() {
        if (getIncompatibilityReason(this) == null) {
            if (regionBootstrap != null) {
                SefLog.info(TAG, "Stop monitoring beacons");
                beaconManager.unbind(this);
                regionBootstrap.disable();
                regionBootstrap = null;
                backgroundPowerSaver = null;
            }
        }
    }

    /**
     * Created once on first use and then reused by every caller, including all activities through
     * SEFActivity.
     */
    public RESTInterface getRestInterface() {
        if (restInterface == null) {
            restInterface = new RESTInterface(getApplicationContext());
        }
        return restInterface;
    }

    public IBeaconManager getIBeaconManager() {
        if (iBeaconManager == null) {
            // Built from the static instance, so this must not run before onCreate has set it.
            iBeaconManager = new IBeaconManager(instance);
        }
        return iBeaconManager;
    }

    public static SEFApplication getInstance() {
        return instance;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ///// Implementation of beacon handling
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }

    // This is called when the user enters a region
    @Override
    public void didEnterRegion(Region region) {
        startRanging(region);
    }

    private boolean isAppRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals("ch.fenrezo.sef")) {
                return true;
            }
        }
        return false;
    }

    private void startRanging(Region region) {
        Log.i(TAG, "Did enter region: " + region);

        try {
            // Ranging starts only for recognizable regions that are not yet marked as scanning.
            // Marking the region afterwards makes repeated enter events for the same region do
            // nothing.
            if (getIBeaconManager().containsRecognizableRegions(region) && !getIBeaconManager().isScanning(region)) {
                if (getIncompatibilityReason(this) == null) {
                    Log.i(TAG, "Start scanning beacon: " + region.getId1() + " : " + region.getId2() + " : " + region.getId3());
                    beaconManager.startRangingBeaconsInRegion(region);
                    // Monitoring is also started for the region, in addition to the bootstrap's
                    // own monitoring.
                    beaconManager.startMonitoringBeaconsInRegion(region);
                    getIBeaconManager().addScanningRegion(region);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error while connecting region: " + e);
        }
        return;
    }

    @Override
    public void didExitRegion(Region region) {
        // Only regions currently marked as scanning are stopped. The mark is removed before
        // stopping, so a failed stop still lets a later enter event start ranging again.
        if (getIBeaconManager().containsRecognizableRegions(region) && getIBeaconManager().isScanning(region)) {
            if (getIncompatibilityReason(this) == null) {
                getIBeaconManager().removeScanningRegion(region);
                try {
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    Log.e(TAG, "Error stopping scanning for region (" + region + ") : " + e);
                }
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        if (getIncompatibilityReason(this) == null) {
            // Without a compatible device no notifier is installed, so ranging results are never
            // handled.
            beaconManager.setRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    if (getIBeaconManager().containsRecognizableRegions(region)) {
                        for (Beacon beacon : beacons) {
                            // Each beacon in range triggers its own call. Two close beacons in one
                            // callback send two notifications for the same region.
                            if (beacon.getDistance() <= IBeaconManager.MINIMUM_DISTANCE_TO_NOTIFY) {
                                getIBeaconManager().sendBackendNotification(region);
                            }
                        }
                    } else {
                        return;
                    }
                }
            });
        }
    }

    public String getIncompatibilityReason(Context context) {
        // API level 18 corresponds to Android 4.3. Callers treat any non-null string as "beacons
        // unsupported".
        if (Build.VERSION.SDK_INT < 18) {
            return "requires Android 4.3";
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return "requires Bluetooth LE";
        }

        return null;
    }
}
