/*
 * Robolectric tests of the app's beacon handling through the AltBeacon BeaconManager and the test
 * backend. The setup clears the library's singletons, logs in the first participant and allows
 * beacons. The first test checks that monitoring needs Bluetooth LE, that a start with beacons
 * disallowed still stores the loaded list but ends monitoring, and that a failed login keeps that
 * list. The second checks ranging on region entry and exit and which sightings reach the backend
 * by distance and repetition, including a failed send.
 */
package ch.fenrezo.sef;

import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import ch.fenrezo.sef.login.StartActivity;
import ch.fenrezo.sef.login.UserAgreementActivity;
import ch.fenrezo.sef.model.IBeacon;
import ch.fenrezo.sef.util.SefPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.State;

/**
 * The beacon list loaded at start, monitoring of the known regions, ranging on entry and
 * the backend notified of beacons within 5 m at most once an hour.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {

    private final SEFApplication app = (SEFApplication) RuntimeEnvironment.getApplication();
    private final SefPreferences prefs = new SefPreferences(app);
    private static final String ID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private State backend;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Both classes keep a static instance in the field sInstance; nulling it through
        // reflection gives each test a fresh manager instead of the previous test's regions.
        for (Class<?> singleton : new Class<?>[] {BeaconManager.class, MonitoringStatus.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        backend = TestApp.backend();
        TestApp.login(backend.participants.get(0));
        // Beacons start out allowed; the first test turns this off to check that monitoring stops.
        prefs.putBoolean("BeaconsAllowed", true);
    }

    /**
     * Sets whether the device reports Bluetooth LE, reruns the application's onCreate so it sets
     * up monitoring again, and returns the shared manager for inspection.
     */
    private BeaconManager monitoring(boolean ble) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        app.onCreate();
        return BeaconManager.getInstanceForApplication(app);
    }

    private static List<String> ids(List<IBeacon> beacons) {
        // Formats each beacon as id/major/minor, e.g. ID + "/12001/101", so lists compare as plain
        // strings.
        return beacons.stream().map(b -> b.getBeaconId() + "/" + b.getMajor() + "/" + b.getMinor()).collect(Collectors.toList());
    }

    private static Region region(int major, int minor) {
        // Expected shape of a monitored region: the unique id is the proximity id with major and
        // minor appended, e.g. ID + "12001101", followed by the three identifiers.
        return new Region(ID + major + minor, Identifier.parse(ID),
                Identifier.fromInt(major), Identifier.fromInt(minor));
    }

    @Test
    public void monitoringNeedsBleAndStopsWhenNotAllowedAtStartWhichKeepsTheLastLoadedList() {
        // Without Bluetooth LE no region is monitored at all.
        assertEquals(0, monitoring(false).getMonitoredRegions().size());
        BeaconManager beacons = monitoring(true);
        // With Bluetooth LE three regions are monitored, among them 33018/40502, before the start
        // screen has loaded any list in this test.
        assertEquals(3, beacons.getMonitoredRegions().size());
        assertTrue(beacons.getMonitoredRegions().contains(region(33018, 40502)));

        // With beacons disallowed the start screen still loads and stores the backend's two
        // beacons, but monitoring ends.
        prefs.putBoolean("BeaconsAllowed", false);
        Robolectric.buildActivity(StartActivity.class).setup();
        waitFor(() -> prefs.getBeaconList() != null);
        List<String> loaded = Arrays.asList(ID + "/12001/101", ID + "/12002/202");
        assertEquals(loaded, ids(prefs.getBeaconList()));
        assertEquals(0, beacons.getMonitoredRegions().size());

        // A wrong stored password makes the login at start fail and leads to the user agreement;
        // the list stored before stays unchanged.
        prefs.putString(SefPreferences.KEY_LOGIN_PASSWORD, "wrong");
        TestApp.next(Robolectric.buildActivity(StartActivity.class).setup().get(), UserAgreementActivity.class);
        assertEquals(loaded, ids(prefs.getBeaconList()));
    }

    private void range(Region region, double distance) {
        // The anonymous subclass sets the protected mDistance field directly, since the test has
        // no radio to measure a distance.
        Beacon beacon = new Beacon() {
            {
                mDistance = distance;
            }
        };
        // Calls the first registered ranging notifier with one beacon, as the library would after
        // a scan of that region.
        BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next()
                .didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
    }

    @Test
    public void knownRegionsAreRangedOnEntryAndReportedWithinFiveMetresOnceAnHour() {
        List<IBeacon> saved = new ArrayList<>();
        for (State.Beacon b : backend.beacons) {
            saved.add(new IBeacon(b.beaconId, b.major, b.minor));
        }
        // Stores the backend's beacons as the known list, so monitoring covers exactly these two
        // regions.
        prefs.putBeaconList((ArrayList<IBeacon>) saved);
        BeaconManager beacons = monitoring(true);
        Region first = region(12001, 101);
        Region second = region(12002, 202);
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(beacons.getMonitoredRegions()));
        // Entering each region starts ranging it, giving two ranged regions.
        app.didEnterRegion(first);
        app.didEnterRegion(second);
        assertEquals(2, beacons.getRangedRegions().size());

        // With the wrong password the sighting at 2 m fails to send, which logs "Resend message"
        // under the tag IBeaconManager.
        prefs.putString(SefPreferences.KEY_LOGIN_PASSWORD, "wrong");
        range(first, 2);
        waitFor(() -> ShadowLog.getLogsForTag("IBeaconManager").stream().anyMatch(l -> l.msg.equals("Resend message")));
        // With a valid login again: 7 m is ignored, the first region is reported once although
        // seen at 2 m and 1 m, and the second at 3 m, so exactly minors 101 then 202 arrive.
        TestApp.login(backend.participants.get(0));
        range(second, 7);
        range(first, 2);
        range(first, 1);
        range(second, 3);
        waitFor(() -> backend.sightings.size() >= 2);
        assertEquals(Arrays.asList(101, 202), backend.sightings.stream().map(s -> s.minor).collect(Collectors.toList()));
        // The sighting is sent for the logged-in participant, card code 1001.
        assertEquals(1001, backend.sightings.get(0).cardcode);

        // Leaving a region stops ranging only that region.
        app.didExitRegion(first);
        assertEquals(Collections.singletonList(second), new ArrayList<>(beacons.getRangedRegions()));
    }
}
