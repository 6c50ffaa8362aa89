/*
 * Checks the app's launch wiring: the application object is an SEFApplication, the launcher intent
 * opens StartActivity, and that screen shows the logo set in AppInfo.SPLASH_SCREEN_LOGO.
 */
package ch.fenrezo.sef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import ch.fenrezo.sef.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentStartsTheSplashScreenWithItsLogo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SEFApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolves the launcher class from the package manager's launch intent, so the test
        // follows the manifest rather than assuming a class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(StartActivity.class, launcher);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ImageView logo = activity.findViewById(R.id.logo);
        // Compares resource ids, so choosing another logo in AppInfo keeps this check valid.
        assertEquals(AppInfo.SPLASH_SCREEN_LOGO, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
