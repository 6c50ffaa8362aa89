/*
 * Exercises the networking messages: the conversation list, the chat screen with its bubbles,
 * meeting requests with accept and decline, sending text, the contact picker for a new
 * conversation, and the meeting-request screen with its date and time pickers. Each test logs in a
 * backend participant, opens the messages menu item on a new main activity and then waits on views
 * or item counts, since loading finishes after the calls that start it. Assertions read the
 * backend state directly, so message indices and event counts rest on its initial contents: three
 * messages and five events before any action. Messages sent or accepted in the app are checked by
 * reading those lists afterwards.
 */
package ch.fenrezo.sef;

import static ch.fenrezo.sef.TestApp.text;
import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrezo.sef.agenda.AgendaActivity;
import ch.fenrezo.sef.networking.NetworkingChatFragment;
import ch.fenrezo.sef.networking.NetworkingContactsActivity;
import ch.fenrezo.sef.networking.NetworkingMeetingActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.State;

/**
 * Messages list, chat, new message through the contact picker, meeting requests.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Read and changed by the tests; changes made while the app is running are made while holding
     * this object's monitor.
     */
    private State backend;
    /**
     * Main activity of the current test, set by messages() or built directly in a test.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        backend = TestApp.backend();
    }

    /**
     * Logs in the participant at the given index in the backend list, opens messages on a new main
     * activity and returns the list once it exists.
     */
    private ListView messages(int participant) {
        TestApp.login(backend.participants.get(participant));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_messages);
        return list();
    }

    private ListView list() {
        waitFor(() -> main.findViewById(R.id.listview) != null);
        return (ListView) main.findViewById(R.id.listview);
    }

    private static View row(ListView list, int i) {
        // Builds a new row view from the adapter instead of reading a laid-out child, so any
        // position can be read whether or not the list has drawn it.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Waits until the chat container holds exactly this number of items, so a count that is too
     * high or too low never satisfies the wait.
     */
    private ViewGroup chat(int items) {
        waitFor(() -> main.findViewById(R.id.content) != null
                && ((ViewGroup) main.findViewById(R.id.content)).getChildCount() == items);
        return (ViewGroup) main.findViewById(R.id.content);
    }

    /**
     * The expected total is passed in; for an empty text it equals the current count, because
     * nothing may be added.
     */
    private void send(String text, int items) {
        ((EditText) main.findViewById(R.id.messageBody)).setText(text);
        main.findViewById(R.id.sendButton).performClick();
        chat(items);
    }

    /**
     * Partner bubbles must sit on the right and own bubbles on the left; checks the gravity of the
     * first child of row i and returns that bubble's date header.
     */
    private static TextView head(ViewGroup chat, int i, int gravity) {
        View bubble = ((ViewGroup) chat.getChildAt(i)).getChildAt(0);
        assertEquals(gravity, ((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity);
        return (TextView) bubble.findViewById(R.id.date);
    }

    /**
     * Takes the next started activity intent recorded by the shadow and checks that it targets the
     * given class.
     */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Adds a message from 1002 to 1001 directly to the backend, with an id one above the current
     * count, as though the partner had just sent it.
     */
    private void incoming(String body) {
        State.Message m = new State.Message();
        m.id = String.valueOf(backend.messages.size() + 1);
        m.from = 1002;
        m.to = 1001;
        m.body = body;
        m.timestamp = new Date();
        synchronized (backend) {
            backend.messages.add(m);
        }
    }

    @Test
    public void annaReadsAcceptsTheMeetingAndAnswers() {
        // Participant 0 has one conversation, with Beat Keller, still marked as new.
        ListView list = messages(0);
        assertEquals(1, list.getCount());
        View row = row(list, 0);
        assertEquals("Beat Keller", text(row, R.id.name));
        assertEquals("Gründer und Geschäftsführer\nKeller Software GmbH", text(row, R.id.name_details));
        assertEquals("09.09.2015", text(row, R.id.date));
        assertEquals("Terminvorschlag", text(row, R.id.text));
        assertEquals("New", text(row, R.id.network_new_msg));

        shadowOf(list).performItemClick(0);
        // Three items: the partner's message, the own reply and the meeting request.
        ViewGroup chat = chat(3);
        assertEquals("Beat Keller", main.getSupportActionBar().getTitle());
        TextView partner = head(chat, 0, Gravity.RIGHT);
        assertTrue(partner.getText().toString().startsWith("Beat Keller, 09.09.2015 "));
        // Index 2 of the compound drawables is the end drawable; only own messages carry one.
        assertNull(partner.getCompoundDrawables()[2]);
        TextView own = head(chat, 1, Gravity.LEFT);
        assertTrue(own.getText().toString().startsWith("Me, 09.09.2015 "));
        assertNotNull(own.getCompoundDrawables()[2]);
        View request = chat.getChildAt(2);
        // The pattern leaves the hour open and fixes the day, the minutes and the location.
        assertTrue(text(request, R.id.body).matches("Appointment: 10\\.09\\.2015 ..:00 Location: Meeting point, foyer"));
        request.findViewById(R.id.calendar_meeting).performClick();
        started(main, AgendaActivity.class);

        request.findViewById(R.id.accept_meeting).performClick();
        // Accepting adds two events, one for each card code, both with correlation id 3, taking
        // the count from five to seven.
        waitFor(() -> backend.events.size() == 7);
        State.Event a = backend.events.get(5);
        State.Event b = backend.events.get(6);
        assertEquals("1001 3 1002 3", a.cardcode + " " + a.eventCorrelationId + " " + b.cardcode + " " + b.eventCorrelationId);

        send("Gladly, see you there.", 4);
        // The reply becomes the fourth backend message, at index 3, from 1001 to 1002.
        State.Message sent = backend.messages.get(3);
        assertEquals("1001 1002 Gladly, see you there.", sent.from + " " + sent.to + " " + sent.body);
        // The input field must be cleared after sending.
        assertEquals("", text(main.getWindow().getDecorView(), R.id.messageBody));

        main.onBackPressed();
        row = row(list(), 0);
        // Back to the list, whose row now shows the first word of the reply and no longer carries
        // the new mark.
        assertEquals("Gladly,", text(row, R.id.text));
        assertEquals("", text(row, R.id.network_new_msg));
    }

    @Test
    public void newMessageThroughTheContactPickerOpensTheChat() {
        backend.pictures.clear();
        messages(0);
        shadowOf(main).clickMenuItem(R.id.newmessage);
        Intent picker = started(main, NetworkingContactsActivity.class);
        NetworkingContactsActivity contacts = Robolectric.buildActivity(NetworkingContactsActivity.class, picker)
                .setup().get();
        waitFor(() -> contacts.findViewById(R.id.participants_listview) != null);
        ListView people = (ListView) contacts.findViewById(R.id.participants_listview);
        // Six people in the picker; typing "fr" leaves two rows, and clicking position 1 picks
        // Claudia Frei, as the chat title then shows.
        assertEquals(6, people.getCount());
        ((EditText) contacts.findViewById(R.id.participants_search)).setText("fr");
        waitFor(() -> people.getCount() == 2);
        shadowOf(people).performItemClick(1);
        assertTrue(contacts.isFinishing());
        // The picker's result is passed to the main activity by hand through the shadow, together
        // with the picker intent that requested it.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());

        // A chat with a new partner starts with no items.
        chat(0);
        assertEquals("Claudia Frei", main.getSupportActionBar().getTitle());
        send("Hello Claudia", 1);
        // Card code 1003 belongs to Claudia Frei, so the message must go there.
        assertEquals(1003, backend.messages.get(3).to);
        main.onBackPressed();
        ListView list = list();
        // The new conversation must be listed above the older one.
        assertEquals(2, list.getCount());
        assertEquals("Claudia Frei", text(row(list, 0), R.id.name));
        assertEquals("Beat Keller", text(row(list, 1), R.id.name));
    }

    @Test
    public void meetingRequestWithPickedTimeAndDefaultLocation() throws Exception {
        // Participant 1 opens its only conversation, which also shows three items.
        shadowOf(messages(1)).performItemClick(0);
        chat(3);
        // Taken before the meeting screen opens, so the default time it proposes can be measured
        // against it.
        long now = System.currentTimeMillis();
        main.findViewById(R.id.sendButtonMeeting).performClick();
        Intent request = started(main, NetworkingMeetingActivity.class);
        ActivityController<NetworkingMeetingActivity> screen = Robolectric.buildActivity(NetworkingMeetingActivity.class, request)
                .setup();
        NetworkingMeetingActivity meeting = screen.get();
        EditText location = (EditText) meeting.findViewById(R.id.networkingLocation);
        assertEquals("Conference centre, main foyer", location.getHint().toString());
        String day = text(meeting.getWindow().getDecorView(), R.id.pickedDate);
        String time = text(meeting.getWindow().getDecorView(), R.id.pickedTime);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        // Both fields are parsed together in GMT+01:00 to get how far ahead of now the default
        // lies.
        long ahead = format.parse(day + " " + time).getTime() - now;
        // The default minute must end in 0 and lie more than 540000 ms (9 minutes) and at most
        // 1201000 ms (just over 20 minutes) ahead.
        assertTrue(time.endsWith("0") && ahead > 540000 && ahead <= 1201000);
        ((ViewGroup) location.getParent()).getChildAt(4).performClick();
        started(meeting, AgendaActivity.class);

        meeting.findViewById(R.id.pickedTime).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time dialog must open on the time shown in the field, written as two-digit hours and
        // minutes.
        assertEquals(time, String.format("%02d:%02d", shadowOf(picker).getHourOfDay(), shadowOf(picker).getMinute()));
        picker.updateTime(15, 40);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("15:40", text(meeting.getWindow().getDecorView(), R.id.pickedTime));

        meeting.findViewById(R.id.pickedDate).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Recreating the activity while the date dialog is open must show a new dialog and keep
        // the picked 15:40 with the original day.
        meeting = screen.recreate().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(day + " 15:40", text(meeting.getWindow().getDecorView(), R.id.pickedDate) + " "
                + text(meeting.getWindow().getDecorView(), R.id.pickedTime));
        dates.updateDate(2015, Calendar.SEPTEMBER, 11);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor is called with an always-true condition before the date field is read.
        waitFor(() -> true);
        assertEquals("11.09.2015", text(meeting.getWindow().getDecorView(), R.id.pickedDate));

        meeting.getSupportActionBar().getCustomView().findViewById(R.id.done).performClick();
        // The meeting screen's result is passed back by hand; the chat then gains the request as
        // its fourth item.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(meeting).getResultIntent());
        chat(4);
        State.Message sent = backend.messages.get(3);
        // With nothing typed, the location sent is the hint text shown in the field.
        assertEquals("Conference centre, main foyer", sent.location);
        // The sent date combines the picked day and time, read in GMT+01:00.
        assertEquals("11.09.2015 15:40", format.format(sent.date));
    }

    @Test
    public void chatOpensForAPartnerNoLongerListedAndShowsABlankLocationAsText() {
        // A message from 1004, who is not among the listed partners, with a location of one space,
        // added before the list loads.
        State.Message m = new State.Message();
        m.id = "4";
        m.from = 1004;
        m.to = 1001;
        m.body = "Greetings from Daniel";
        m.location = " ";
        m.timestamp = new Date();
        backend.messages.add(m);
        shadowOf(messages(0)).performItemClick(0);
        ViewGroup chat = chat(1);
        // A blank location must not make the message a meeting request: there is no accept button
        // and the body shows as plain text.
        assertNull(chat.findViewById(R.id.accept_meeting));
        assertEquals("Greetings from Daniel", text(chat, R.id.body));
    }

    @Test
    public void chatReloadsOnBroadcastAndFromItsTimerUntilLeftSendsNoEmptyTextAndDeclines() throws Exception {
        shadowOf(messages(0)).performItemClick(0);
        // Declining sets accepted to false and adds no event, so five remain.
        chat(3).getChildAt(2).findViewById(R.id.decline_meeting).performClick();
        waitFor(() -> backend.messages.get(2).accepted != null);
        assertFalse(backend.messages.get(2).accepted);
        assertEquals(5, backend.events.size());

        // An empty text is not sent, so the chat stays at three items.
        send("", 3);
        incoming("Are you there?");
        // The broadcast must make the open chat reload and show the incoming message.
        main.sendBroadcast(new Intent("ch.fenrezo.sef.networking.NEW_CHAT_MESSAGE"));
        chat(4);
        assertEquals(4, backend.messages.size());

        // The chat fragment's private executor and load method are reached by reflection, so one
        // reload can be run on that executor at once instead of waiting for its schedule.
        Object fragment = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Field field = NetworkingChatFragment.class.getDeclaredField("chatScheduler");
        Method load = NetworkingChatFragment.class.getDeclaredMethod("loadMessages");
        field.setAccessible(true);
        load.setAccessible(true);
        ExecutorService timer = (ExecutorService) field.get(fragment);
        incoming("Hello?");
        // get() blocks until that reload has finished on the executor's thread.
        timer.submit(() -> load.invoke(fragment)).get();
        chat(5);
        main.onBackPressed();
        // Leaving the chat must shut its executor down.
        assertTrue(timer.isShutdown());
    }

    @Test
    public void listLoadErrorShowsPopup() {
        TestApp.login(backend.participants.get(0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid appearing shows that the start screen has loaded before the password is
        // changed.
        waitFor(() -> main.findViewById(R.id.grid) != null);
        synchronized (backend) {
            // With the stored password changed, loading the messages must show the unauthorized
            // popup, and confirming it must finish the activity.
            backend.participants.get(0).password = "changed";
        }
        shadowOf(main).clickMenuItem(R.id.action_messages);
        TestApp.click(TestApp.popup(R.string.error_unauthorized), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
