/*
 * Robolectric tests for the main screen's program grid: tile titles and order, tile images,
 * disabled and greyed tiles, and which activity or web page each tile opens for a logged-in
 * participant, for a guest, and in German and French. The grid helpers read tiles by child index,
 * and opened clicks a tile and returns the class of the activity it started. main and web come
 * from MainTest.
 */
package ch.fenrezo.sef;

import static ch.fenrezo.sef.MainTest.main;
import static ch.fenrezo.sef.MainTest.web;
import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.fenrezo.sef.agenda.AgendaActivity;
import ch.fenrezo.sef.login.RegistrationActivity;
import ch.fenrezo.sef.profile.ProfilePictureActivity;
import ch.fenrezo.sef.profile.ProfileViewActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.State;

/** The program grid, its tiles and what they open. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    /**
     * Base URL of the program pages; each page name is appended to it in the assertions.
     */
    private static final String PAGES = "http://sef.conference-host.example/program/";
    private State backend;

    @Before
    public void setUp() {
        backend = TestApp.backend();
    }

    /**
     * Polls until the grid exists, since the main screen builds it after start.
     */
    private static GridView grid(MainActivity main) {
        waitFor(() -> main.findViewById(R.id.grid) != null);
        return (GridView) main.findViewById(R.id.grid);
    }

    /**
     * Returns the child view at i, so it only reaches tiles that have been laid out.
     */
    private static View tile(GridView grid, int i) {
        return grid.getChildAt(i);
    }

    private static Drawable image(View tile) {
        return ((ImageView) tile.findViewById(R.id.tab_image)).getDrawable();
    }

    private static TextView label(View tile) {
        return tile.findViewById(R.id.tab_label);
    }

    /**
     * Collects the label of every adapter item and formats them with List.toString, e.g.
     * "[Welcome, My agenda]".
     */
    private static String titles(GridView grid) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(label(tile(grid, i)).getText());
        }
        return titles.toString();
    }

    /**
     * Clicks the tile and returns the class name of the next activity the main screen started.
     */
    private static String opened(MainActivity main, View tile) {
        tile.performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void participantTilesOpenPagesAgendaAndProfile() throws Exception {
        TestApp.login(backend.participants.get(0));
        // Writes the first participant's backend picture to the local profile picture file, so the
        // profile tile shows it instead of the default head drawable.
        Files.write(Paths.get(ProfilePictureActivity.getProfilePictureUri().getPath()), backend.pictures.get(1001L));
        MainActivity main = main(null);
        GridView grid = grid(main);
        assertEquals("[Welcome, My agenda, Programme, Speakers, My profile, Photo gallery]", titles(grid));
        Drawable picture = image(tile(grid, 4));
        assertTrue(picture instanceof BitmapDrawable && shadowOf(picture).getCreatedFromResId() != R.drawable.head);
        // The photo gallery tile is disabled both as a view and in the adapter, and its label is
        // light grey.
        assertFalse(tile(grid, 5).isEnabled() || grid.getAdapter().isEnabled(5));
        assertEquals(Color.LTGRAY, label(tile(grid, 5)).getCurrentTextColor());
        assertEquals(AgendaActivity.class.getName(), opened(main, tile(grid, 1)));
        assertEquals(ProfileViewActivity.class.getName(), opened(main, tile(grid, 4)));

        // The welcome tile loads the English page into the main screen's web view.
        tile(grid, 0).performClick();
        assertEquals(PAGES + "welcome-en.html", shadowOf(web(main)).getLastLoadedUrl());
        // A resolvable ACTION_SEND app for text/plain gives the share submenu one entry.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Send";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        MenuBuilder menu = (MenuBuilder) MainTest.menu(main);
        // Opening the share action fills its submenu, then the entry with id 0 sends the page URL
        // as EXTRA_TEXT.
        menu.performIdentifierAction(R.id.action_share, 0);
        menu.findItem(R.id.action_share).getSubMenu().performIdentifierAction(0, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(PAGES + "welcome-en.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void titlesAndPagesFollowTheDeviceLanguage() {
        // Titles and page names follow Locale.getDefault, so the German titles and the German page
        // file appear.
        Locale.setDefault(Locale.GERMAN);
        MainActivity main = main(null);
        GridView grid = grid(main);
        assertEquals("[Willkommen, Meine Agenda, Programm, Referenten, Mein Profil, Fotogalerie]", titles(grid));
        tile(grid, 0).performClick();
        assertEquals(PAGES + "willkommen-de.html", shadowOf(web(main)).getLastLoadedUrl());

        // After switching to French the program menu item is clicked and the grid is looked up
        // anew, then shows the French title and page.
        Locale.setDefault(Locale.FRENCH);
        shadowOf(main).clickMenuItem(R.id.action_program);
        View bienvenue = tile(grid(main), 0);
        assertEquals("Bienvenue", label(bienvenue).getText());
        bienvenue.performClick();
        assertEquals(PAGES + "bienvenue-fr.html", shadowOf(web(main)).getLastLoadedUrl());
    }

    @Test
    public void guestSeesTileImagesAndGreyCalendarAndProfileLeadingToRegistration() {
        // No login in this test, so the main screen runs as a guest.
        MainActivity main = main(null);
        GridView grid = grid(main);
        // Every tile except the profile one loads a bitmap image; the test polls because images
        // arrive after the grid.
        for (int i : new int[] {0, 1, 2, 3, 5}) {
            waitFor(() -> image(tile(grid, i)) instanceof BitmapDrawable);
        }
        // A guest's profile tile keeps the default head drawable.
        assertEquals(R.drawable.head, shadowOf(image(tile(grid, 4))).getCreatedFromResId());
        // For a guest, the agenda and profile tiles are grey and start RegistrationActivity for
        // result with request code 102 and SEND_RESULT_CODE set.
        for (int i : new int[] {1, 4}) {
            assertEquals(Color.GRAY, label(tile(grid, i)).getCurrentTextColor());
            tile(grid, i).performClick();
            IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(RegistrationActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(102, started.requestCode);
            assertTrue(started.intent.getBooleanExtra(RegistrationActivity.SEND_RESULT_CODE, false));
        }
    }
}
