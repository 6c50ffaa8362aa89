/*
 * Robolectric tests of the agenda screen against the test backend, each logged in as the first
 * participant and run in the Zurich time zone. The first builds every row of the agenda list and
 * checks order, day headers, times and which icon marks bookings and meetings. The second makes
 * the login fail and checks that the error popup closes the screen.
 */
package ch.fenrezo.sef;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ch.fenrezo.sef.TestApp.text;
import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import ch.fenrezo.sef.agenda.AgendaActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.State;

/** The agenda of the caller's events under day headers. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    private State backend;

    @Before
    public void setUp() {
        backend = TestApp.backend();
        TestApp.login(backend.participants.get(0));
        // A fixed zone makes the shown times match the expected strings on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
    }

    @After
    public void tearDown() {
        // Null restores the JVM's own default zone so later tests are unaffected.
        TimeZone.setDefault(null);
    }

    @Test
    public void eventsAreGroupedByDayWithBookingAndMeetingIcons() {
        // A correlation id makes the second event a meeting, shown with the meeting icon (M); the
        // other events stay bookings (B).
        backend.events.get(1).eventCorrelationId = "3";
        // Reversing the backend's order checks that the agenda puts the events into time order
        // itself.
        Collections.reverse(backend.events);
        AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class).setup().get();
        // The list only appears once the asynchronous load has finished.
        waitFor(() -> agenda.findViewById(R.id.agenda_listview) != null);
        ListView list = (ListView) agenda.findViewById(R.id.agenda_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = row.findViewById(R.id.event_image);
            // Rows without an event icon are day headers and are recorded by their text alone.
            rows.add(icon == null ? text(row, R.id.header) : text(row, R.id.time) + " " + text(row, R.id.titel) + ", "
                    + text(row, R.id.location) + (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.agenda_meeting ? " M" : " B"));
        }
        assertEquals("[Thursday, 10. September 2015, 08:30 - 09:30 Opening keynote, Main hall B,"
                + " 12:00 - 13:30 Partner lunch, Restaurant Panorama M,"
                + " Friday, 11. September 2015, 10:00 - 11:00 Workshop export markets, Room B B]", rows.toString());
    }

    @Test
    public void loadErrorShowsPopupAndCloses() {
        // The stored login no longer matches, so the backend rejects the load and the screen shows
        // the unauthorized error.
        backend.participants.get(0).password = "changed";
        AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class).setup().get();
        TestApp.click(TestApp.popup(R.string.error_unauthorized), BUTTON_POSITIVE);
        assertTrue(agenda.isFinishing());
    }
}
