/*
 * Robolectric tests for the own-profile screens: viewing the profile and logging out, changing the
 * password, editing fields and the picture, releasing data by role, and taking a profile picture
 * from the camera or the gallery. setUp takes the backend state from TestApp, puts its filter JSON
 * into the SefCache singleton and registers MediaStoreApp under the "media" authority. The texts
 * helper turns a view tree into one pipe-joined string, so assertions check both the order and the
 * adjacency of visible labels. The picture tests share the picture field: choose sets it, then
 * answer, verify and back each act on it in turn.
 */
package ch.fenrezo.sef;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ch.fenrezo.sef.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import ch.fenrezo.sef.cache.SefCache;
import ch.fenrezo.sef.model.FilterConfig;
import ch.fenrezo.sef.profile.*;
import ch.fenrezo.sef.util.*;

import com.google.gson.Gson;

import java.io.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import standin.State;

/**
 * Own profile, password, logout, profile editing, data release and profile picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FileImageView.class, FileImageView.Compat.class, ProfileTest.RealMedia.class})
public class ProfileTest {

    // Listed as a shadow of MediaStore.Images.Media in the class's @Config, but defines no methods
    // of its own.
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
    }

    public static class MediaStoreApp extends ContentProvider {
        public Bundle call(String method, String path, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return result;
        }

        public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor file = new MatrixCursor(columns);
            file.addRow(new Object[] {uri.getPath()});
            return file;
        }

        /**
         * Returning true marks the provider as loaded; the remaining methods answer nothing and
         * change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    // Backend state from TestApp; tests read and change its participants, pictures and filters
    // directly to arrange and verify each case.
    private State backend;
    // First participant, whose profile all the view and edit tests open; its picture is stored
    // under key 1001.
    private State.Participant anna;
    private ProfilePictureActivity picture;

    @Before
    public void setUp() {
        backend = TestApp.backend();
        anna = backend.participants.get(0);
        // Filters are parsed with Gson and placed in the shared cache before any activity is
        // built.
        SefCache.getInstance().setFilterConfig(new Gson().fromJson(backend.filters, FilterConfig.class));
        Robolectric.setupContentProvider(MediaStoreApp.class, "media");
    }

    // Logs p in, runs the activity through create, start and resume, then polls until the view
    // with id loaded exists, because the screens fill their content after start.
    private static <T extends Activity> T start(State.Participant p, Class<T> type, int loaded) {
        login(p);
        T screen = Robolectric.buildActivity(type).setup().get();
        waitFor(() -> screen.findViewById(loaded) != null);
        return screen;
    }

    private ProfileViewActivity view() {
        return start(anna, ProfileViewActivity.class, R.id.content);
    }

    // Depth-first walk that appends each TextView's text followed by "|" in child order; EditTexts
    // and Buttons count as TextViews. A group holding "Export" and "No export" gives "Export|No
    // export|", and a view with no text gives "".
    private static String texts(View v) {
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    // Returns the direct child of R.id.content whose text begins with first plus "|". The loop
    // runs from last to first and overwrites found on every match, so the lowest-index match wins,
    // and null comes back when nothing matches. The trailing "|" keeps "Meier" from matching a row
    // that starts "Meier-Frei".
    private static View row(Activity a, String first) {
        ViewGroup content = (ViewGroup) a.findViewById(R.id.content);
        View found = null;
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            found = texts(content.getChildAt(i)).startsWith(first + "|") ? content.getChildAt(i) : found;
        }
        return found;
    }

    // Compares the bitmap shown in R.id.photo with the decoded PNG using sameAs, which checks
    // size, config and pixels; the cast assumes a BitmapDrawable is shown.
    private static boolean shows(Activity a, byte[] png) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) a.findViewById(R.id.photo)).getDrawable();
        return shown.getBitmap().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    // The done button sits in the action bar's custom view, not in the activity layout.
    private static void done(SEFActivity a) {
        a.getSupportActionBar().getCustomView().findViewById(R.id.done).performClick();
    }

    // Opens the profile view, picks the edit menu item and returns the ProfileEditActivity that
    // click started.
    private ProfileEditActivity edit() {
        ProfileViewActivity view = view();
        shadowOf(view).clickMenuItem(R.id.action_edit);
        return next(view, ProfileEditActivity.class);
    }

    @Test
    public void profileShowsOwnDataAndPictureAndLogsOut() {
        ProfileViewActivity view = view();
        String shown = screen(view);
        // Matching the pipe-joined screen text checks that name, company and role appear next to
        // each other and in this order.
        assertTrue(shown, shown.contains("|Anna Meier|" + anna.company + "|CEO|"));
        // The e-mail value includes a line break, and each label is followed directly by its
        // value.
        assertTrue(shown, shown.contains("|E-mail:|anna.meier\n@meier-praezision.example|Street:|Seestrasse 12|"
                + "Postcode / city:|8002 " + anna.city + "|Industry:|Mechanical engineering|Export:|over 50 %|"));
        // The picture loads after the text, so the test polls until the shown bitmap equals the
        // backend picture for key 1001.
        waitFor(() -> shows(view, backend.pictures.get(1001L)));

        shadowOf(view).clickMenuItem(R.id.action_logout);
        // Logout only happens after the confirmation popup is accepted.
        click(popup(R.string.are_you_sure_logout), BUTTON_POSITIVE);
        // After logout the started MainActivity no longer sees a participant, either in general or
        // with the CEO role, and the profile screen closes.
        assertFalse(LoginHelper.isParticipant(next(view, MainActivity.class)));
        assertFalse(LoginHelper.isParticipant(view, LoginHelper.ROLE_CEO));
        assertTrue(view.isFinishing());
    }

    @Test
    public void passwordChangeNeedsTwoEqualEntriesAndKeepsTheLogin() {
        ProfileViewActivity view = view();
        shadowOf(view).clickMenuItem(R.id.action_change_password);
        ChangePasswordActivity change = next(view, ChangePasswordActivity.class);
        // Both fields empty: the error popup appears and the screen stays open.
        done(change);
        click(popup(R.string.pw_error), BUTTON_POSITIVE);
        ((EditText) change.findViewById(R.id.password)).setText("new1");
        ((EditText) change.findViewById(R.id.password_confirm)).setText("new2");
        // Two different entries give the same error popup.
        done(change);
        click(popup(R.string.pw_error), BUTTON_POSITIVE);
        ((EditText) change.findViewById(R.id.password_confirm)).setText("new1");
        // Matching entries close the screen and store the new password in the backend.
        done(change);
        waitFor(change::isFinishing);
        assertEquals("new1", anna.password);

        // A new profile view is built without logging in again; it only loads its content if the
        // stored login works with the changed password.
        ProfileViewActivity again = Robolectric.buildActivity(ProfileViewActivity.class).setup().get();
        waitFor(() -> again.findViewById(R.id.content) != null);
    }

    @Test
    public void editSendsNewPictureThenChangedProfile() {
        ProfileEditActivity edit = edit();
        // Title, first name, last name and position are shown in this order.
        assertTrue(screen(edit).contains("|Dr.|Anna|Meier|CEO|"));
        ((EditText) row(edit, "Meier")).setText("Meier-Frei");
        View export = row(edit, "Export");
        export.performClick();
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The export row opens a single-choice list with these three entries in this order.
        assertArrayEquals(new String[] {"No export", "up to 50 %", "over 50 %"}, choice.getItems());
        choice.clickOnItem(0);
        assertEquals("Export|No export|", texts(export));
        // R.id.button opens the picture screen; its result is delivered by hand with the PNG under
        // "data".
        edit.findViewById(R.id.button).performClick();
        byte[] png = backend.pictures.get(1002L);
        shadowOf(edit).receiveResult(next(edit, ProfilePictureActivity.class).getIntent(), RESULT_OK,
                new Intent().putExtra("data", png));
        // Saving the state and rebuilding the activity with the same intent checks that the
        // unsaved name, export choice and new picture survive recreation.
        Bundle state = new Bundle();
        edit.onSaveInstanceState(state);
        edit = Robolectric.buildActivity(ProfileEditActivity.class, edit.getIntent()).setup(state).get();
        assertTrue(screen(edit).contains("|Dr.|Anna|Meier-Frei|CEO|"));
        assertEquals("Export|No export|", texts(row(edit, "Export")));
        assertTrue(shows(edit, png));
        // These two checkboxes set the GcmAllowed and BeaconsAllowed preferences checked below.
        edit.findViewById(R.id.checkbox).performClick();
        edit.findViewById(R.id.beacon_checkbox).performClick();
        done(edit);
        click(popup(R.string.profile_data_updated), BUTTON_POSITIVE);

        // Saving uploads the picture under key 1001 and stores the changed last name; the "No
        // export" choice is saved as EXP1.
        assertTrue(edit.isFinishing());
        assertArrayEquals(png, backend.pictures.get(1001L));
        assertEquals("Meier-Frei EXP1", anna.lastname + " " + anna.export);
        SefPreferences prefs = new SefPreferences(edit);
        assertTrue(prefs.getBoolean("GcmAllowed") && prefs.getBoolean("BeaconsAllowed"));
        // A freshly opened profile view shows the new name and picture, so both came back from the
        // backend.
        ProfileViewActivity view = view();
        assertTrue(screen(view).contains("|Anna Meier-Frei|"));
        assertTrue(shows(view, png));
    }

    @Test
    public void releaseIsSavedAndUnchangedEditJustCloses() {
        ProfileEditActivity edit = edit();
        // The "Release my data" row opens the release screen; the test waits for its button
        // because the content arrives later.
        row(edit, "Release my data").performClick();
        ProfileReleaseActivity release = next(edit, ProfileReleaseActivity.class);
        waitFor(() -> release.findViewById(R.id.releaseButton) != null);
        // The first participant gets the CEO explanation and sees the release-to-all option.
        assertTrue(screen(release).contains(release.getString(R.string.release_data_expl_ceo)));
        assertTrue(release.findViewById(R.id.releaseAll).isShown());
        release.findViewById(R.id.toggleButtonPhone).performClick();
        release.findViewById(R.id.toggleButtonReleaseAll).performClick();
        release.findViewById(R.id.releaseButton).performClick();
        waitFor(release::isFinishing);
        // After saving, phone release is off while mobile release and release to all participants
        // are on.
        assertFalse(anna.privacy.phone);
        assertTrue(anna.privacy.handy && anna.privacy.extendedToAllParticipants);

        // Done on an edit screen with no changes closes it without the confirmation popup.
        done(edit);
        assertTrue(edit.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void releaseTextAndReleaseToAllFollowRole() {
        // The second participant is started straight on the release screen and gets the pp
        // explanation with release-to-all visible.
        ProfileReleaseActivity release = start(backend.participants.get(1), ProfileReleaseActivity.class, R.id.info);
        assertTrue(screen(release).contains(release.getString(R.string.release_data_expl_pp)));
        assertTrue(release.findViewById(R.id.releaseAll).isShown());

        State.Participant claudia = backend.participants.get(2);
        // Cleared first so the assertion at the end shows that saving itself turns release-to-all
        // on, although the option is hidden for this role.
        claudia.privacy.extendedToAllParticipants = false;
        ProfileReleaseActivity own = start(claudia, ProfileReleaseActivity.class, R.id.info);
        assertTrue(screen(own).contains(own.getString(R.string.release_data_expl_tn)));
        assertFalse(own.findViewById(R.id.releaseAll).isShown());
        own.findViewById(R.id.releaseButton).performClick();
        waitFor(own::isFinishing);
        assertTrue(claudia.privacy.extendedToAllParticipants);
    }

    // Builds a new picture screen and clicks the sibling at index button next to the "no photo"
    // text; index 1 is the camera and index 2 the gallery in the tests below.
    private void choose(int button) {
        picture = Robolectric.buildActivity(ProfilePictureActivity.class).setup().get();
        ((ViewGroup) picture.findViewById(R.id.profilepicture_text).getParent()).getChildAt(button).performClick();
    }

    // Writes a blank ARGB_8888 bitmap of the given size as PNG, which is lossless, so quality 100
    // has no effect.
    private static File png(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // Takes the next intent the picture screen started; if it names an EXTRA_OUTPUT file, writes a
    // width x height PNG there, as a camera or crop app would, then returns RESULT_OK with data.
    // Each call consumes one started activity, so calls must follow the screen's order of
    // requests.
    private Intent answer(int width, int height, Intent data) throws IOException {
        Intent request = shadowOf(picture).getNextStartedActivity();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            png(new File(output.getPath()), width, height);
        }
        shadowOf(picture).receiveResult(request, RESULT_OK, data);
        return request;
    }

    private void cropApp(String name) {
        shadowOf(picture.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP")
                .setType("image/*"), ShadowResolveInfo.newResolveInfo("Crop", name, name + ".Crop"));
    }

    // Asserts the size of the bitmap shown on the verify screen that the picture screen started
    // next.
    private ProfilePictureVerifyActivity verify(int width, int height) {
        ProfilePictureVerifyActivity verify = next(picture, ProfilePictureVerifyActivity.class);
        ImageView shown = (ImageView) verify.findViewById(R.id.imageViewPicture);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        return verify;
    }

    // Robolectric does not route results between activities, so the verify screen's code and
    // intent are delivered to the picture screen by hand.
    private void back(Activity verify) {
        shadowOf(picture).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(),
                shadowOf(verify).getResultIntent());
    }

    @Test
    public void cameraPictureIsCroppedAndReturnedAsSmallPng() throws IOException {
        choose(1);
        cropApp("com.example.crop");
        // The camera writes 300x450 to its output file; the next request is the crop.
        answer(300, 450, null);
        Intent crop = answer(320, 480, null);
        // The crop request points at the camera's file, whose width is 300.
        assertEquals(300, BitmapFactory.decodeFile(crop.getData().getPath()).getWidth());
        // The 320x480 crop result is shown at 106x160, a third of its size, since 320 / 3 = 106.67
        // truncates to 106.
        ProfilePictureVerifyActivity verify = verify(106, 160);
        verify.findViewById(R.id.buttonUse).performClick();
        waitFor(verify::isFinishing);
        back(verify);

        assertTrue(picture.isFinishing());
        byte[] data = shadowOf(picture).getResultIntent().getByteArrayExtra("data");
        // Bytes 1 to 3 of any PNG file spell "PNG", so the result is PNG data and not a JPEG or
        // raw pixels.
        assertEquals("PNG", new String(data, 1, 3));
        assertEquals(106, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
    }

    @Test
    public void galleryPictureNeedsACropAppAndNewGoesBack() throws IOException {
        choose(2);
        File file = png(new File(picture.getCacheDir(), "picked.png"), 150, 100);
        Intent picked = new Intent().setData(Uri.parse("content://media" + file.getPath()));
        // The gallery request has no output file, so answer writes nothing and just returns the
        // picked URI.
        Intent gallery = answer(0, 0, picked);
        shadowOf(picture).receiveResult(gallery, RESULT_OK, new Intent().setData(Uri.parse("content://com.example.photos/7")));
        // Without a registered crop app, neither the picked file nor a URI from another provider
        // starts any activity.
        assertNull(shadowOf(picture).getNextStartedActivity());

        cropApp("com.example.crop");
        cropApp("com.android.gallery3d");
        // With two crop apps registered, the same pick is delivered again and now starts a crop.
        shadowOf(picture).receiveResult(gallery, RESULT_OK, picked);
        Intent crop = answer(120, 80, null);
        // The crop goes to com.android.gallery3d, not to the app registered first.
        assertEquals("com.android.gallery3d", crop.getComponent().getPackageName());
        // A 120x80 crop is shown at its own size.
        ProfilePictureVerifyActivity verify = verify(120, 80);
        // "New" leaves the picture screen open for another choice.
        verify.findViewById(R.id.buttonNew).performClick();
        back(verify);
        assertFalse(picture.isFinishing());
        // A verify screen whose file was never written keeps the use button disabled.
        ProfilePictureVerifyActivity unreadable = Robolectric.buildActivity(ProfilePictureVerifyActivity.class,
                new Intent().setData(Uri.fromFile(new File(picture.getCacheDir(), "missing.png")))).setup().get();
        assertFalse(unreadable.findViewById(R.id.buttonUse).isEnabled());
    }
}
