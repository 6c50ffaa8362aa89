/*
 * Robolectric tests of the first start, with the test backend ready and nobody logged in.
 * Accepting the user agreement must lead to the main screen as a guest and make later starts skip
 * the agreement. Cancelling must close it without starting anything, so the next start shows it
 * again.
 */
package ch.fenrezo.sef;

import static ch.fenrezo.sef.TestApp.next;
import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import ch.fenrezo.sef.login.StartActivity;
import ch.fenrezo.sef.login.UserAgreementActivity;
import ch.fenrezo.sef.util.LoginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first start shows the user agreement; accepting it is remembered and leads to the
 * main screen as a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() {
        // Only prepares the backend; no login happens, so the app starts as after a fresh install.
        TestApp.backend();
    }

    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void acceptedAgreementLeadsToTheProgramAsGuestFromNowOn() {
        UserAgreementActivity agreement = next(start(), UserAgreementActivity.class);
        // Done and cancel are views inside the action bar's custom view.
        agreement.getSupportActionBar().getCustomView().findViewById(R.id.done).performClick();
        MainActivity main = next(agreement, MainActivity.class);
        assertFalse(LoginHelper.isParticipant(main));

        // The program grid appears after loading; a guest sees six tabs, the first labelled
        // "Welcome".
        waitFor(() -> main.findViewById(R.id.grid) != null);
        GridView grid = (GridView) main.findViewById(R.id.grid);
        assertEquals(6, grid.getAdapter().getCount());
        TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.tab_label);
        assertEquals("Welcome", first.getText().toString());

        // The stored acceptance makes the next start go straight to the main screen.
        next(start(), MainActivity.class);
    }

    @Test
    public void cancelledAgreementClosesAndComesBack() {
        UserAgreementActivity agreement = next(start(), UserAgreementActivity.class);
        agreement.getSupportActionBar().getCustomView().findViewById(R.id.cancel).performClick();
        assertTrue(agreement.isFinishing());
        // Cancelling starts no further activity.
        assertEquals(null, shadowOf(agreement).getNextStartedActivity());

        // Nothing was stored, so the agreement is shown again.
        next(start(), UserAgreementActivity.class);
    }
}
