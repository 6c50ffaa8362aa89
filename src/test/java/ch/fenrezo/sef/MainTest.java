/*
 * Checks the main activity's navigation: which fragment fills the content container after menu
 * clicks, back and up, how a chat broadcast marks and clears the messages item, that a push extra
 * opens the messages, and that guests see a reduced menu. Every test starts logged in as the first
 * backend participant. The static helpers build the activity, read the fragment in the content
 * container after a wait, rebuild the options menu into a fresh MenuBuilder and take the WebView
 * from the shown fragment; MessagesTest and other tests in the package can use them because they
 * are package-visible.
 */
package ch.fenrezo.sef;

import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import ch.fenrezo.sef.networking.NetworkingListFragment;
import ch.fenrezo.sef.participant.ParticipantsFragment;
import ch.fenrezo.sef.rest.ServiceLocator;
import ch.fenrezo.sef.util.LoginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's menu (guests' and participants'), its new-message mark, and the voting page. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() {
        // Logging in as participant 0 makes participant-only menu items appear unless a test
        // clears the login again.
        TestApp.login(TestApp.backend().participants.get(0));
    }

    static MainActivity main(Intent intent) {
        // setup() runs create, start and resume, so the fragment chosen from the intent is already
        // committed; a null intent gives the default screen.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Fragment shown(MainActivity main) {
        // waitFor is called with a condition that is always true, so the fragment is read only
        // after that wait returns.
        waitFor(() -> true);
        return main.getSupportFragmentManager().findFragmentById(MainActivity.getContentViewCompat());
    }

    static Menu menu(MainActivity main) {
        // A new MenuBuilder on each call means the items reflect the current screen and login
        // state; panel 0 is the options panel.
        Menu menu = new MenuBuilder(main);
        main.onCreatePanelMenu(0, menu);
        return menu;
    }

    static WebView web(MainActivity main) {
        // Assumes the web fragment's root view is a ViewGroup whose first child is the WebView.
        return (WebView) ((ViewGroup) shown(main).getView()).getChildAt(0);
    }

    /**
     * The new-message mark is carried in this item's title, so tests read the title to see whether
     * the mark is set.
     */
    private static String messagesTitle(MainActivity main) {
        return menu(main).findItem(R.id.action_messages).getTitle().toString();
    }

    @Test
    public void menuSwitchesScreensAndOpeningMessagesClearsTheMark() {
        MainActivity main = main(null);
        assertTrue(shown(main) instanceof ProgramFragment);
        shadowOf(main).clickMenuItem(R.id.action_participants);
        assertTrue(shown(main) instanceof ParticipantsFragment);
        waitFor(() -> main.findViewById(R.id.participants_search) != null);

        // This broadcast action must add the new-message text to the messages title, and opening
        // the messages screen must reset the title to the plain label.
        main.sendBroadcast(new Intent("ch.fenrezo.sef.networking.NEW_CHAT_MESSAGE"));
        waitFor(() -> messagesTitle(main).contains(main.getString(R.string.networking_new_message)));
        shadowOf(main).clickMenuItem(R.id.action_messages);
        assertTrue(shown(main) instanceof NetworkingListFragment);
        assertEquals(main.getString(R.string.messages), messagesTitle(main));
        waitFor(() -> main.findViewById(R.id.listview) != null);
        // Participant 0 has exactly one conversation in the backend's initial state.
        assertEquals(1, ((ListView) main.findViewById(R.id.listview)).getCount());

        shadowOf(main).clickMenuItem(R.id.action_program);
        assertTrue(shown(main) instanceof ProgramFragment);
    }

    @Test
    public void startedFromPushShowsTheMessages() {
        // A true gcmMessage extra must open the messages list instead of the program.
        MainActivity main = main(new Intent().putExtra("gcmMessage", true));
        assertTrue(shown(main) instanceof NetworkingListFragment);
    }

    @Test
    public void votingShowsTheVotingPageWithoutShareActionAndBackAndUpReturn() {
        MainActivity main = main(null);
        shadowOf(main).clickMenuItem(R.id.action_voting);
        assertEquals(new ServiceLocator().getVotingUrl(), shadowOf(web(main)).getLastLoadedUrl());
        // The voting page offers no share action, unlike the plain web fragment in the next test.
        assertNull(menu(main).findItem(R.id.action_share));

        shadowOf(main).clickMenuItem(R.id.action_participants);
        // Back after moving to participants returns to the voting page; up then leads to the
        // program, with a single child left in the content frame and the activity still running.
        main.onBackPressed();
        assertTrue(shown(main) instanceof SEFFragmentWebView);
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(shown(main) instanceof ProgramFragment);
        assertEquals(1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void webPagesOpenWithoutArgumentsAndKeepTheirPageWhenTheAppComesBack() {
        // A web fragment committed with no arguments must build and show the share action; voting
        // is then opened, two pages are pushed to its history and the activity goes through stop
        // and restart.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.getSupportFragmentManager().beginTransaction()
                .replace(MainActivity.getContentViewCompat(), new SEFFragmentWebView()).commitNow();
        assertNotNull(menu(main).findItem(R.id.action_share));

        shadowOf(main).clickMenuItem(R.id.action_voting);
        // A page reached inside the voting site; after the restart the WebView must still report
        // this URL, not the voting start URL.
        String link = "http://sef.conference-host.example/sef/vote-ui/results";
        shadowOf(web(main)).pushEntryToHistory(new ServiceLocator().getVotingUrl());
        shadowOf(web(main)).pushEntryToHistory(link);
        controller.pause().stop().restart().start().resume();
        assertEquals(link, web(main).getUrl());
    }

    @Test
    public void guestsAreOfferedProgramAndVotingOnly() {
        // Clearing the stored login before the activity is built makes the user a guest.
        LoginHelper.clearLoginPrefValues(RuntimeEnvironment.getApplication());
        Menu menu = menu(main(null));
        assertNotNull(menu.findItem(R.id.action_program));
        assertNotNull(menu.findItem(R.id.action_voting));
        assertNull(menu.findItem(R.id.action_participants));
        assertNull(menu.findItem(R.id.action_messages));
    }
}
