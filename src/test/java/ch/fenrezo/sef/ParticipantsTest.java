/*
 * Tests the participant directory shown in the main activity and a participant's detail, logged in
 * as backend participant 2, with the filter configuration parsed from the backend's JSON and
 * placed in the cache before each test. The list is read as one comma-joined string of header
 * letters and names, and most checks wait until that string equals an expected value. The filter
 * screen is opened from the list with the main activity paused by hand while it is in front and
 * resumed when it closes, and its choices are made through the alert dialog each row opens. Detail
 * tests open a person by name and check the buttons and the intents they start.
 */
package ch.fenrezo.sef;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ch.fenrezo.sef.TestApp.click;
import static ch.fenrezo.sef.TestApp.next;
import static ch.fenrezo.sef.TestApp.text;
import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrezo.sef.cache.SefCache;
import ch.fenrezo.sef.model.ContactHeader;
import ch.fenrezo.sef.model.FilterConfig;
import ch.fenrezo.sef.networking.NetworkingChatFragment;
import ch.fenrezo.sef.participant.ParticipantFilterActivity;
import ch.fenrezo.sef.util.FavoriteManager;
import ch.fenrezo.sef.util.SefPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.State;

/**
 * The participant directory (letters, search, favourites, filter screen, refresh,
 * pictures) and a participant's detail (categories, call, message, contacts, favourite, register).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestApp.FileImageView.class, TestApp.FileImageView.Compat.class})
public class ParticipantsTest {

    // Expected rows with no search, favourite or filter applied: each header letter comes before
    // the names under it.
    private static final String ALL = "F,Claudia Frei,H,Felix Huber,K,Beat Keller,M,Anna Meier";

    private State backend;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        backend = TestApp.backend();
        TestApp.login(backend.participants.get(2));
        // The filter configuration must be in the cache before the list opens.
        SefCache.getInstance().setFilterConfig(new Gson().fromJson(backend.filters, FilterConfig.class));
    }

    private void openList() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_participants);
        // The list view exists only once the participants screen has been built.
        waitFor(() -> list() != null);
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.participants_listview);
    }

    // Header items are ContactHeader and are named by getName; every other item is cast to String,
    // so items of another type would fail the cast.
    private String rows() {
        StringJoiner rows = new StringJoiner(",");
        for (int i = 0; i < list().getCount(); i++) {
            Object item = list().getItemAtPosition(i);
            rows.add(item instanceof ContactHeader ? ((ContactHeader) item).getName() : (String) item);
        }
        return rows.toString();
    }

    // If the wait gives up, assertEquals reports the actual rows instead of a bare wait failure.
    private void expect(String rows) {
        try {
            waitFor(() -> list() != null && rows.equals(rows()));
        } catch (AssertionError e) {
            assertEquals(rows, rows());
        }
    }

    private void search(String text) {
        ((EditText) main.findViewById(R.id.participants_search)).setText(text);
    }

    // Pausing the main controller matches it going to the background while the filter screen is in
    // front; close() resumes it.
    private ParticipantFilterActivity filters() {
        main.findViewById(R.id.buttonFilter).performClick();
        ParticipantFilterActivity filters = next(main, ParticipantFilterActivity.class);
        controller.pause();
        return filters;
    }

    // Opens the dialog of the given row, records its choices, ticks one and confirms; returns the
    // choices followed by the row's value, for example the four industries followed by "1
    // selected".
    private String tick(ViewGroup rows, int row, int item) {
        rows.getChildAt(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String items = Arrays.toString(shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(item);
        click(dialog, BUTTON_POSITIVE);
        return items + " " + text(rows.getChildAt(row), R.id.value);
    }

    // Closing must finish the filter screen; resuming the main activity then shows the list with
    // the outcome.
    private void close(ParticipantFilterActivity filters, int button) {
        filters.getSupportActionBar().getCustomView().findViewById(button).performClick();
        assertTrue(filters.isFinishing());
        controller.resume();
    }

    // The resource the filter button's drawable was created from, which shows whether a filter is
    // set.
    private int filterIcon() {
        return shadowOf(((ImageButton) main.findViewById(R.id.buttonFilter)).getDrawable()).getCreatedFromResId();
    }

    private void open(String name) {
        // The index in rows() counts headers too, so it matches the adapter position of the name.
        list().performItemClick(null, Arrays.asList(rows().split(",")).indexOf(name), 0);
        waitFor(() -> button(R.id.buttonCall) != null);
    }

    private View button(int id) {
        return main.findViewById(id);
    }

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void directoryWithSearchFavouritesFilterScreenRefreshAndPictures() throws Exception {
        openList();
        expect(ALL);
        ImageView photo = (ImageView) list().getAdapter().getView(1, null, list()).findViewById(R.id.image);
        // The placeholder head image must be replaced, and the bytes cached under card code 1003
        // must equal the backend's picture for 1003.
        waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.head);
        assertArrayEquals(backend.pictures.get(1003L), Files.readAllBytes(new File(main.getCacheDir(), "1003").toPath()));

        search("hu");
        expect("H,Felix Huber");
        search("");
        expect(ALL);

        // The favourites view changes the title, hides the filter button and lists nothing, since
        // no favourite is set yet.
        button(R.id.buttonFavorite).performClick();
        assertEquals(main.getString(R.string.favorites), main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, button(R.id.buttonFilter).getVisibility());
        expect("");
        button(R.id.buttonFavorite).performClick();
        assertEquals(main.getString(R.string.app_title), main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, button(R.id.buttonFilter).getVisibility());
        expect(ALL);

        ParticipantFilterActivity filters = filters();
        ViewGroup rows = (ViewGroup) filters.findViewById(R.id.content);
        // Row 1 lists four industries; ticking index 1, Information technology, leaves Felix Huber
        // and Beat Keller.
        assertEquals("[Financial services, Information technology, Mechanical engineering, Retail] 1 selected",
                tick(rows, 1, 1));
        close(filters, R.id.done);
        expect("H,Felix Huber,K,Beat Keller");
        assertEquals(R.drawable.ic_action_filter_set, filterIcon());

        filters = filters();
        rows = (ViewGroup) filters.findViewById(R.id.content);
        // Ticks the first choice in row 3, then reset clears rows 1 and 3 on screen; cancel drops
        // both, so the earlier filter stays set.
        tick(rows, 3, 0);
        rows.findViewById(R.id.resetButton).performClick();
        assertEquals("", text(rows.getChildAt(1), R.id.value) + text(rows.getChildAt(3), R.id.value));
        close(filters, R.id.cancel);
        assertEquals(R.drawable.ic_action_filter_set, filterIcon());

        synchronized (backend) {
            // Hiding participant 5 and refreshing removes Felix Huber, so only Beat Keller remains
            // under the industry filter.
            backend.participants.get(5).isVisible = false;
        }
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        expect("K,Beat Keller");
    }

    @Test
    public void categoriesNarrowTogetherSearchTakesNameOrCompanyStartsFavouritesIgnoreCategories() {
        SefPreferences prefs = new SefPreferences(RuntimeEnvironment.getApplication());
        // Two industries and one export code stored before the list opens must both apply, leaving
        // Claudia Frei and Felix Huber.
        prefs.putStringList("ParticipantFilterIndustry", new HashSet<>(Arrays.asList("IND02", "IND03")));
        prefs.putStringList("ParticipantFilterExport", new HashSet<>(Arrays.asList("EXP1")));
        // Favourites are stored for card codes 1001 and 1005; the favourites view must ignore the
        // stored categories and list Anna Meier.
        FavoriteManager.getInstance(RuntimeEnvironment.getApplication()).addFavorite(1001);
        FavoriteManager.getInstance(RuntimeEnvironment.getApplication()).addFavorite(1005);
        openList();
        expect("F,Claudia Frei,H,Felix Huber");
        search("cla");
        expect("F,Claudia Frei");
        // "huber inf" must match the name and the company together, while "rei" lies inside "Frei"
        // but starts no word, so nothing matches.
        search("huber inf");
        expect("H,Felix Huber");
        search("rei");
        expect("");
        search("");
        button(R.id.buttonFavorite).performClick();
        expect("M,Anna Meier");
    }

    @Test
    public void detailWithCategoriesCallChooserContactsRegisterAndFavourite() {
        synchronized (backend) {
            // An export code not in the filter configuration must be shown as n/a on the detail.
            backend.participants.get(5).export = "EXP9";
        }
        openList();
        open("Felix Huber");
        View d = main.getWindow().getDecorView();
        assertEquals("Felix Huber|Huber Informatik SA|CTO",
                text(d, R.id.name) + "|" + text(d, R.id.company) + "|" + text(d, R.id.function));
        ViewGroup content = (ViewGroup) main.findViewById(R.id.content);
        StringJoiner categories = new StringJoiner(", ");
        for (int i = 0; i < 4; i++) {
            categories.add(text(content.getChildAt(i), R.id.label) + " " + text(content.getChildAt(i), R.id.value));
        }
        assertEquals("Industry: Information technology, Export: n/a, Turnover: up to CHF 10 m, Company size: 1 to 49",
                categories.toString());
        // The message button is disabled for Felix Huber, while the call button opens a chooser.
        assertFalse(button(R.id.buttonSendMsg).isEnabled());

        button(R.id.buttonCall).performClick();
        // The chooser is a window added through the window manager; the last added view is taken.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        View chooser = windows.get(windows.size() - 1);
        assertEquals("+41 21 360 60 60", text(chooser, R.id.contact_details_phone));
        // waitFor is called with an always-true condition before the text widths are measured.
        waitFor(() -> true);
        for (int id : new int[] {R.id.contact_details_phone, R.id.contact_details_mobile}) {
            TextView number = (TextView) chooser.findViewById(id);
            // Each number field must be at least as wide as its text plus padding, so neither
            // number is cut off.
            float whole = Layout.getDesiredWidth(number.getText(), number.getPaint())
                    + number.getTotalPaddingLeft() + number.getTotalPaddingRight();
            assertTrue(number.getWidth() + " < " + whole, number.getWidth() >= whole);
        }
        chooser.findViewById(R.id.contact_details_mobile).performClick();
        Intent call = started();
        // The mobile choice must start ACTION_CALL with a tel URI holding the number as displayed.
        assertEquals(Intent.ACTION_CALL + " tel:+41 79 360 60 61", call.getAction() + " " + call.getDataString());

        button(R.id.buttonAddContact).performClick();
        Intent add = started();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
        StringJoiner data = new StringJoiner("|", add.getAction() + " ", "");
        // The extras are read in this order; the email extra is absent, so the joiner adds the
        // text "null".
        for (String key : new String[] {Insert.NAME, Insert.COMPANY, Insert.PHONE, Insert.SECONDARY_PHONE, Insert.EMAIL}) {
            data.add(add.getStringExtra(key));
        }
        assertEquals(Intent.ACTION_INSERT + " Felix Huber|Huber Informatik SA|+41 21 360 60 60|+41 79 360 60 61|null",
                data.toString());

        button(R.id.hrInfo).performClick();
        Intent register = started();
        // The register search joins first and last name with a hyphen and URL-encodes the company,
        // with spaces as %20.
        assertEquals(Intent.ACTION_VIEW + " http://m.moneyhouse.ch/search?q=Felix-Huber&cn=Huber%20Informatik%20SA",
                register.getAction() + " " + register.getDataString());

        // Adding the favourite changes the button text; after back, the favourites view lists only
        // Felix Huber.
        button(R.id.buttonFavorite).performClick();
        assertEquals(main.getString(R.string.remove_from_favs), text(d, R.id.buttonFavorite));
        main.onBackPressed();
        button(R.id.buttonFavorite).performClick();
        expect("H,Felix Huber");
    }

    @Test
    public void callAndMessageFollowTheReleasedNumbersAndTheContact() {
        openList();
        open("Anna Meier");
        // Anna Meier can be messaged but not called, and Claudia Frei cannot be messaged.
        assertFalse(button(R.id.buttonCall).isEnabled());
        assertTrue(button(R.id.buttonSendMsg).isEnabled());
        main.onBackPressed();
        open("Claudia Frei");
        assertFalse(button(R.id.buttonSendMsg).isEnabled());
        main.onBackPressed();
        open("Beat Keller");
        button(R.id.buttonCall).performClick();
        // Beat Keller's call button starts the call at once, without the chooser.
        assertEquals("tel:+41 31 320 20 20", started().getDataString());
        button(R.id.buttonSendMsg).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof NetworkingChatFragment);
        Fragment chat = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The chat fragment must be given card code 1002 and the partner's name as arguments.
        assertEquals("1002 Beat Keller", chat.getArguments().getLong("cardcode") + " " + chat.getArguments().getString("name"));
    }
}
