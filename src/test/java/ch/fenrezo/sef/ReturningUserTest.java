/*
 * Each test seeds the preferences with the first-time flag off and a stored e-mail, adds a
 * password, builds StartActivity, and then follows the screens it opens through the TestApp
 * helpers. The tests share two things: the backend State, which is reset before each test, and the
 * preferences. Both are checked after the flow. Each test answers the popups in the order they
 * appear, because popup() only looks at the latest dialog.
 */
package ch.fenrezo.sef;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ch.fenrezo.sef.TestApp.click;
import static ch.fenrezo.sef.TestApp.next;
import static ch.fenrezo.sef.TestApp.popup;
import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.widget.GridView;
import android.widget.ImageView;

import ch.fenrezo.sef.login.StartActivity;
import ch.fenrezo.sef.login.UserAgreementActivity;
import ch.fenrezo.sef.profile.ProfilePictureActivity;
import ch.fenrezo.sef.util.SefPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.State;

/**
 * A stored login is tested at start; the participant is set up once, with the picture if any,
 * then goes straight in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

    /**
     * The live backend state from TestApp.backend(). Tests read its stored pictures and change its
     * filters while the app runs.
     */
    private State backend;
    /**
     * Built on the application the activities run in. Tests write the stored login here before
     * start and read the app's results from it afterwards.
     */
    private SefPreferences prefs;

    @Before
    public void setUp() {
        // Must run before any activity is built, so the backend is at its seed and the app's
        // singletons are empty, as in a new process.
        backend = TestApp.backend();
        prefs = new SefPreferences(RuntimeEnvironment.getApplication());
        // The first-time flag is set off, as TestApp.login does for a participant past the
        // agreement. The password is left to each test so each can choose the login's outcome.
        prefs.putBoolean(SefPreferences.KEY_FIRST_TIME_LOADED, false);
        prefs.putString(SefPreferences.KEY_LOGIN_EMAIL, "anna.meier@meier-praezision.example");
    }

    private StartActivity start() {
        // setup() drives the activity through create, start and resume, so its start-up work is
        // already queued when this returns.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void storedLoginSetsUpTheParticipantOnceThenGoesStraightIn() throws Exception {
        // The flow below expects this pair to be accepted by the backend's login test.
        prefs.putString(SefPreferences.KEY_LOGIN_PASSWORD, "anna123");
        StartActivity start = start();
        // Push is accepted and beacons declined. The asserts on the two allowed flags check that
        // each answer was stored separately.
        click(popup(R.string.push_notification_text), BUTTON_POSITIVE);
        click(popup(R.string.beacon_notification_text), BUTTON_NEGATIVE);
        next(start, MainActivity.class);
        // Cardcode and role can only come from the backend's logintest answer, which carries
        // username, role and cardcode.
        assertEquals(1001, prefs.getLong(SefPreferences.KEY_LOGIN_CARDCODE));
        assertEquals("CEO", prefs.getString(SefPreferences.KEY_LOGIN_ROLE));
        assertTrue(prefs.getBoolean(SefPreferences.KEY_GCM_ALLOWED, false));
        // Read with a default of true, so a key that was never written fails the assert instead of
        // passing.
        assertFalse(prefs.getBoolean("BeaconsAllowed", true));
        byte[] anna = backend.pictures.get(1001L);
        File picture = new File(ProfilePictureActivity.getProfilePictureUri().getPath());
        // The picture is written in the background, so comparing at once could read a partial
        // file. The loop waits until the length matches the stored bytes.
        waitFor(() -> picture.length() == anna.length);
        assertArrayEquals(anna, Files.readAllBytes(picture.toPath()));

        // Backend request handlers read the state while holding this same lock, so the change
        // cannot land in the middle of an answer.
        synchronized (backend) {
            backend.filters.addProperty("contactFilters", "unreadable");
        }
        // A second start with no popup answered must still reach MainActivity, even with the
        // filter answer now unusable.
        next(start(), MainActivity.class);
    }

    @Test
    public void participantWithoutPictureKeepsTheHeadOnTheProfileTile() {
        // Overrides the e-mail from setUp with a participant the test expects to have no stored
        // picture.
        prefs.putString(SefPreferences.KEY_LOGIN_EMAIL, "felix.huber@huber-informatik.example");
        prefs.putString(SefPreferences.KEY_LOGIN_PASSWORD, "felix123");
        StartActivity start = start();
        click(popup(R.string.push_notification_text), BUTTON_POSITIVE);
        click(popup(R.string.beacon_notification_text), BUTTON_NEGATIVE);
        MainActivity main = next(start, MainActivity.class);
        // The app's tasks run in order: the first marker ends after the picture call, the second
        // after the saving that its answer starts.
        for (int i = 0; i < 2; i++) {
            AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... none) {
                    return null;
                }
            }.execute();
            // The grid check is part of the condition because the main screen may not have built
            // its grid when the marker finishes.
            waitFor(() -> marker.getStatus() == AsyncTask.Status.FINISHED && main.findViewById(R.id.grid) != null);
        }
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // Position 4 is the profile tile, as in TestApp.registration. A fresh view from the
        // adapter reflects the current picture state.
        ImageView tile = (ImageView) grid.getAdapter().getView(4, null, grid).findViewById(R.id.tab_image);
        // getCreatedFromResId shows the drawable still comes from the head resource, so no
        // downloaded image replaced it.
        assertEquals(R.drawable.head, shadowOf(tile.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rejectedStoredLoginIsClearedAndLeadsToTheAgreement() {
        // A password the backend does not accept, so logintest answers 401.
        prefs.putString(SefPreferences.KEY_LOGIN_PASSWORD, "old");
        // No popup is answered here; the rejected login leads straight to the agreement.
        next(start(), UserAgreementActivity.class);
        assertNull(prefs.getString(SefPreferences.KEY_LOGIN_EMAIL));
        assertNull(prefs.getString(SefPreferences.KEY_LOGIN_PASSWORD));
    }
}
