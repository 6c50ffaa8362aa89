/*
 * Drives the login and password-reset screens under Robolectric against the backend state from
 * TestApp, reaching each screen from the one before by clicking the last view in the form that
 * holds the email field. Each test feeds rejected inputs first and checks the popup each one
 * raises, then the accepted input, and finally checks what was stored in preferences or recorded
 * by the backend.
 */
package ch.fenrezo.sef;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ch.fenrezo.sef.TestApp.click;
import static ch.fenrezo.sef.TestApp.done;
import static ch.fenrezo.sef.TestApp.next;
import static ch.fenrezo.sef.TestApp.popup;
import static ch.fenrezo.sef.TestApp.registration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import ch.fenrezo.sef.login.LoginActivity;
import ch.fenrezo.sef.login.ResetPasswordActivity;
import ch.fenrezo.sef.login.StartActivity;
import ch.fenrezo.sef.util.SefPreferences;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.State;

/**
 * Login from the registration screen, and the password reset from the login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Address the backend accepts; both tests use it, and the reset test expects it as the only
     * recorded reset.
     */
    private static final String ANNA = "anna.meier@meier-praezision.example";

    /**
     * Fetched again before each test; the reset test reads its passwordResets list.
     */
    private State backend;

    @Before
    public void setUp() {
        backend = TestApp.backend();
    }

    /**
     * Assumes the email field's parent is a ViewGroup whose final child links to the next screen;
     * it clicks that child and returns the started activity of the requested type.
     */
    private static <T extends Activity> T below(Activity screen, Class<T> next) {
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.email).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        return next(screen, next);
    }

    @Test
    public void loginStoresOnlyAcceptedCredentialsAndLoadsTheStart() {
        LoginActivity login = below(registration(), LoginActivity.class);
        SefPreferences prefs = new SefPreferences(login);
        // Rejected in order: a malformed address, a missing password, then a wrong password; none
        // of them may store the login email.
        done(login, R.id.email, "anna", R.id.password, "anna123");
        popup(R.string.invalid_email_txt);
        done(login, R.id.email, ANNA, R.id.password, "");
        popup(R.string.login_error_no_password);
        // Only the password is given, and the test expects a failed login rather than an address
        // error, so the address from the previous step stays in its field.
        done(login, R.id.password, "wrong");
        popup(R.string.invalid_login_txt);
        assertNull(prefs.getString(SefPreferences.KEY_LOGIN_EMAIL));

        done(login, R.id.password, "anna123");
        StartActivity start = next(login, StartActivity.class);
        // The accepted login must open the start screen in load-only mode and store both the
        // address and card code 1001.
        assertTrue(start.getIntent().getBooleanExtra(StartActivity.INTENT_KEY_LOAD_ONLY, false));
        assertEquals(ANNA, prefs.getString(SefPreferences.KEY_LOGIN_EMAIL));
        assertEquals(1001, prefs.getLong(SefPreferences.KEY_LOGIN_CARDCODE));
    }

    @Test
    public void passwordResetIsSentForKnownAddressesOnly() {
        // Two hops through the same last-child link: registration to login, then login to password
        // reset.
        ResetPasswordActivity reset = below(below(registration(), LoginActivity.class), ResetPasswordActivity.class);
        done(reset, R.id.email, "anna@");
        popup(R.string.invalid_email_txt);
        done(reset, R.id.email, "nobody@example.com");
        popup(R.string.error_pw_reset);
        done(reset, R.id.email, ANNA);
        // Confirming the mail notice must finish the screen, and the backend must hold exactly one
        // reset, for the known address; the two rejected addresses add none.
        click(popup(R.string.you_get_mail), BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());
        assertEquals(Arrays.asList(ANNA), backend.passwordResets);
    }
}
