/*
 * Robolectric tests for registration with an invitation code and for the validation screen. A
 * successful registration stores the login, asks for a profile picture unless the backend already
 * holds one, saves the data release and starts StartActivity in load-only mode. Wrong input shows
 * one popup per case and stores nothing, cancel reports RESULT_CANCELED, and the validation screen
 * repeats the login check until the account is active.
 */
package ch.fenrezo.sef;

import static ch.fenrezo.sef.TestApp.done;
import static ch.fenrezo.sef.TestApp.next;
import static ch.fenrezo.sef.TestApp.popup;
import static ch.fenrezo.sef.TestApp.registration;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.fenrezo.sef.login.PrivacySettingsActivity;
import ch.fenrezo.sef.login.RegistrationActivity;
import ch.fenrezo.sef.login.RegistrationValidationActivity;
import ch.fenrezo.sef.login.StartActivity;
import ch.fenrezo.sef.profile.ProfilePictureActivity;
import ch.fenrezo.sef.util.SefPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.State;

/**
 * Registration with the invitation code from a greyed program tile, and the
 * registration validation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final String DANIEL = "daniel.brunner@brunner-handel.example";

    private State backend;
    private State.Participant daniel;
    private SefPreferences prefs;

    @Before
    public void setUp() {
        backend = TestApp.backend();
        // Fourth participant, card code 1004, whose account starts inactive.
        daniel = backend.participants.get(3);
        prefs = new SefPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * True when the start screen was opened with the load-only extra set; a missing extra counts
     * as false.
     */
    private static boolean loadOnly(Activity start) {
        return start.getIntent().getBooleanExtra(StartActivity.INTENT_KEY_LOAD_ONLY, false);
    }

    /**
     * Fills email, both password fields and the invitation code as id and value pairs, then
     * presses done.
     */
    private RegistrationActivity registerDaniel() {
        RegistrationActivity registration = registration();
        done(registration, R.id.email, DANIEL, R.id.password, "dan1", R.id.password_confirm, "dan1", R.id.code, "DANIEL15");
        return registration;
    }

    @Test
    public void newParticipantTakesAPictureAndReleasesData() {
        RegistrationActivity registration = registerDaniel();
        ProfilePictureActivity picture = next(registration, ProfilePictureActivity.class);
        // Registration stores the email and card code 1004 before the picture step.
        assertEquals(DANIEL, prefs.getString(SefPreferences.KEY_LOGIN_EMAIL));
        assertEquals(1004, prefs.getLong(SefPreferences.KEY_LOGIN_CARDCODE));
        assertEquals(picture.getString(R.string.registration), picture.getTitle().toString());
        assertEquals(picture.getString(R.string.no_photo),
                ((TextView) picture.findViewById(R.id.profilepicture_text)).getText().toString());

        // Only the byte array is passed through and compared; it is never decoded as an image.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        shadowOf(registration).receiveResult(picture.getIntent(), Activity.RESULT_OK, new Intent().putExtra("data", png));
        PrivacySettingsActivity privacy = next(registration, PrivacySettingsActivity.class);
        // Delivering the picture result uploads it under 1004 and moves on to the privacy screen.
        assertArrayEquals(png, backend.pictures.get(1004L));

        privacy.findViewById(R.id.toggleButtonPhone).performClick();
        privacy.findViewById(R.id.releaseButton).performClick();
        // Releasing starts StartActivity in load-only mode, with only phone release turned on.
        assertTrue(loadOnly(next(privacy, StartActivity.class)));
        assertTrue(daniel.privacy.phone && !daniel.privacy.handy && !daniel.privacy.email);
    }

    @Test
    public void participantsStoredPictureIsSavedWithoutAsking() throws Exception {
        // When the backend already holds a picture for 1004, registration skips the picture screen
        // and writes that picture to the local profile picture file.
        backend.pictures.put(1004L, backend.pictures.get(1001L));
        next(registerDaniel(), PrivacySettingsActivity.class);
        assertArrayEquals(backend.pictures.get(1004L),
                Files.readAllBytes(Paths.get(ProfilePictureActivity.getProfilePictureUri().getPath())));
    }

    @Test
    public void wrongEntriesAndCodesShowTheirPopupsAndCancelReportsIt() {
        RegistrationActivity registration = registration();
        // Each later done call changes only the fields it names, so the other entries keep their
        // earlier values.
        done(registration, R.id.email, "daniel", R.id.password, "dan1", R.id.password_confirm, "dan1", R.id.code, "X");
        popup(R.string.invalid_email_txt);
        done(registration, R.id.email, DANIEL, R.id.password_confirm, "dan2");
        popup(R.string.pw_error);
        done(registration, R.id.password_confirm, "dan1", R.id.code, "");
        popup(R.string.error_empty_token);
        done(registration, R.id.code, "NOPE15");
        popup(R.string.reg_response_error_unkown_token);
        // A valid code that belongs to another participant fails with this email, and that
        // participant's email is already registered.
        done(registration, R.id.code, "ANNA15");
        popup(R.string.reg_response_error_email_token_error);
        done(registration, R.id.email, "anna.meier@meier-praezision.example");
        popup(R.string.reg_response_error_already_registered);
        // After all the failures no login email is stored and the account stays inactive.
        assertNull(prefs.getString(SefPreferences.KEY_LOGIN_EMAIL));
        assertFalse(daniel.active);

        // Cancel closes the screen with RESULT_CANCELED and still sets a result intent.
        registration.getSupportActionBar().getCustomView().findViewById(R.id.cancel).performClick();
        assertTrue(registration.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(registration).getResultCode());
        assertNotNull(shadowOf(registration).getResultIntent());
    }

    @Test
    public void validationRepeatsTheLoginTestUntilTheAccountIsActive() {
        prefs.putString(SefPreferences.KEY_LOGIN_EMAIL, DANIEL);
        prefs.putString(SefPreferences.KEY_LOGIN_PASSWORD, "dan1");
        // The validation screen uses the stored email and password and shows the email in its info
        // text.
        RegistrationValidationActivity validation = Robolectric.buildActivity(RegistrationValidationActivity.class).setup().get();
        assertTrue(((TextView) validation.findViewById(R.id.info)).getText().toString().contains(DANIEL));

        View button = validation.findViewById(R.id.button);
        button.performClick();
        // The button stays disabled while the login check runs and is enabled again after the "not
        // validated yet" popup.
        assertFalse(button.isEnabled());
        popup(R.string.emailvalidation_text_short);
        assertTrue(button.isEnabled());

        // Activates the account and sets its password together while holding the backend's lock,
        // so code that synchronizes on the backend sees both changes at once.
        synchronized (backend) {
            daniel.active = true;
            daniel.password = "dan1";
        }
        button.performClick();
        // Once the login succeeds, the load-only start screen opens and card code 1004 is stored.
        assertTrue(loadOnly(next(validation, StartActivity.class)));
        assertEquals(1004, prefs.getLong(SefPreferences.KEY_LOGIN_CARDCODE));
    }
}
