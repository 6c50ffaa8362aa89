/*
 * Each test sets the env lists of the backend state and builds StartActivity. It then answers the
 * expected popup and checks one of two outcomes. Either the next screen is UserAgreementActivity,
 * or the splash finishes without starting anything. No stored login is written, so going on always
 * leads to the agreement.
 */
package ch.fenrezo.sef;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ch.fenrezo.sef.TestApp.click;
import static ch.fenrezo.sef.TestApp.next;
import static ch.fenrezo.sef.TestApp.popup;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ch.fenrezo.sef.login.StartActivity;
import ch.fenrezo.sef.login.UserAgreementActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.State;

/**
 * The splash screen asks the backend's env.json whether this event's app may start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private State backend;

    @Before
    public void setUp() {
        // Puts env back to its seed before each test, so only the lists a test sets differ.
        backend = TestApp.backend();
    }

    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private void assertClosedWithoutGoingOn(StartActivity start) {
        assertTrue(start.isFinishing());
        // A null next intent means the screen started nothing before finishing.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void runningEventStarts() {
        // Older years and other events are no update.
        backend.env.available = Arrays.asList("sef14", "abc16", "sef15");
        StartActivity start = start();
        next(start, UserAgreementActivity.class);
        // The splash closes itself after handing over to the next screen.
        assertTrue(start.isFinishing());
    }

    @Test
    public void newerEventOffersAnUpdateThatOkSkipsAndCancelCloses() {
        // The entry for a later year is what makes the update popup appear.
        backend.env.available = Arrays.asList("sef15", "sef16");
        StartActivity start = start();
        click(popup(R.string.please_update), BUTTON_POSITIVE);
        next(start, UserAgreementActivity.class);

        // A fresh activity within the same test. popup() takes the latest dialog, so it finds this
        // screen's own popup, not the one clicked away above.
        StartActivity again = start();
        click(popup(R.string.please_update), BUTTON_NEGATIVE);
        assertClosedWithoutGoingOn(again);
    }

    @Test
    public void offlineEventWithNewVersionNeedsTheUpdate() {
        backend.env.offline = Arrays.asList("sef15");
        // Offline together with newversion gives the mandatory update message instead of out of
        // service.
        backend.env.newversion = Arrays.asList("sef15");
        StartActivity start = start();
        click(popup(R.string.update_mandatory), BUTTON_POSITIVE);
        assertClosedWithoutGoingOn(start);
    }

    @Test
    public void offlineEventIsOutOfService() {
        // Offline alone, with no newversion entry, gives the out-of-service popup.
        backend.env.offline = Arrays.asList("sef15");
        StartActivity start = start();
        click(popup(R.string.out_of_service), BUTTON_POSITIVE);
        assertClosedWithoutGoingOn(start);
    }
}
