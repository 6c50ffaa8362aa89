package ch.fenrezo.sef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import ch.fenrezo.sef.cache.ImageCache;
import ch.fenrezo.sef.cache.SefCache;
import ch.fenrezo.sef.login.RegistrationActivity;
import ch.fenrezo.sef.util.FavoriteManager;
import ch.fenrezo.sef.util.SefPreferences;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Backend;
import standin.State;

/**
 * Test helpers: the backend stand-in, the app's background work, and the screens it opens.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * The backend stand-in (started once per JVM) back at its seed state, and the app's
     * process-wide singletons cleared, as in a new process.
     */
    public static State backend() {
        Backend backend = Backend.start();
        backend.reset();
        try {
            for (Class<?> singleton : new Class<?>[] {SefCache.class, FavoriteManager.class, ImageCache.class}) {
                java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return backend.state();
    }

    /** Runs the main looper while the background threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the activity to start another one, checks its type and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a popup with this message and returns it. */
    public static AlertDialog popup(int messageId) {
        String message = RuntimeEnvironment.getApplication().getString(messageId);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a popup's button and lets the app act on it. */
    public static void click(AlertDialog popup, int button) {
        popup.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the view with this id in a screen or row. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Stores the login of a participant who has been through the user agreement. */
    public static void login(State.Participant participant) {
        SefPreferences prefs = new SefPreferences(RuntimeEnvironment.getApplication());
        prefs.putBoolean(SefPreferences.KEY_FIRST_TIME_LOADED, false);
        prefs.putString(SefPreferences.KEY_LOGIN_EMAIL, participant.email);
        prefs.putString(SefPreferences.KEY_LOGIN_PASSWORD, participant.password);
        prefs.putLong(SefPreferences.KEY_LOGIN_CARDCODE, participant.cardcode);
        prefs.putString(SefPreferences.KEY_LOGIN_ROLE, participant.role);
    }

    /** Fills in the fields (view id, text, ...) and clicks the done button of the screen's bar. */
    public static void done(SEFActivity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        screen.getSupportActionBar().getCustomView().findViewById(R.id.done).performClick();
    }

    /** Opens the registration as a guest does: the greyed profile tile of the main screen. */
    public static RegistrationActivity registration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.grid) != null);
        GridView grid = (GridView) main.findViewById(R.id.grid);
        grid.getAdapter().getView(4, null, grid).performClick();
        return next(main, RegistrationActivity.class);
    }

    /**
     * setImageURI decoding the file itself (Robolectric's ImageDecoder can't read it). Use with Compat:
     * it makes a reused sandbox shadow the AppCompatImageViews with it again.
     */
    @org.robolectric.annotation.Implements(android.widget.ImageView.class)
    public static class FileImageView extends org.robolectric.shadows.ShadowView {
        @org.robolectric.annotation.Implementation
        protected void setImageURI(android.net.Uri uri) {
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(uri.getPath());
            ((android.widget.ImageView) realView).setImageBitmap(bitmap);
        }

        @org.robolectric.annotation.Implements(android.support.v7.widget.AppCompatImageView.class)
        public static class Compat extends FileImageView {
        }
    }
}
