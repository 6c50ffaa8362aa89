/*
 * A single JUnit method used as a launcher. It builds each activity the current screen starts,
 * then idles the main looper in 50 ms steps. It stops once 3 seconds pass with no new start. The
 * last screen's decor view, and any dialog still showing, are then walked for their texts.
 */
package ch.fenrezo.sef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;

/**
 * The start command (see README): starts the backend stand-in, launches the app from its launcher
 * intent, follows the screens it opens until one settles, prints that screen's activity and
 * visible texts. With -Drobolectric.graphicsMode=NATIVE it also saves a screenshot as
 * target/start-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The servers must be listening before the app's first request.
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // A quiet window of 3 seconds. It is pushed back each time a screen is built, so a chain
        // of screens keeps the loop going.
        long settled = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < settled) {
            if (intent != null) {
                // The intent is passed on so the new activity gets the extras its predecessor put
                // in it.
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                settled = System.currentTimeMillis() + 3000;
            }
            // Runs callbacks posted to the main thread, such as results handed over by background
            // work, which may start the next screen.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // Only the latest screen is asked, and getNextStartedActivity consumes the intent.
            // Starts made by earlier screens are therefore not followed.
            intent = shadowOf(screen).getNextStartedActivity();
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(root);
        // The latest dialog of the whole run. It is printed only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Popup:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Only in native graphics mode does draw render real pixels. Otherwise the run ends after
        // the texts.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File file = new File("target", "start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first in child order. Buttons and edit fields are also TextViews and are printed when
     * shown and non-empty.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
