/*
 * Robolectric tests for push messaging. Starting MainActivity registers a GCM token with the
 * backend for participant 1001; the token is kept in the SEF_APP_PREFS preferences, reused on
 * later starts, replaced after an app version change, and retried after failures without blocking
 * the grid. Incoming GCM broadcasts run through GcmIntentService and either post a notification,
 * when the app is in the background and pushes are allowed, or reload the open chat when the app
 * is in front. push fakes the top running task, then drives the broadcast and the service by hand.
 */
package ch.fenrezo.sef;

import static ch.fenrezo.sef.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import ch.fenrezo.sef.gcm.GcmIntentService;
import ch.fenrezo.sef.networking.NetworkingListFragment;
import ch.fenrezo.sef.util.SefPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.State;

/**
 * Push token registration on the main screen and GCM messages shown as notifications or
 * chat reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences holding the stored token under gcm_registration_id and the app version under
     * gcm_app_version.
     */
    private final SharedPreferences gcm = app.getSharedPreferences("SEF_APP_PREFS", Context.MODE_PRIVATE);
    private State backend;

    @Before
    public void setUp() {
        backend = TestApp.backend();
        TestApp.login(backend.participants.get(0));
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clears the backend's registrations first, so the wait only passes on a registration made by
     * this start, and returns the token once the backend's copy matches the stored one.
     */
    private String registeredOnStart() {
        backend.pushRegistrations.clear();
        main();
        waitFor(() -> backend.pushRegistrations.containsKey(1001L)
                && backend.pushRegistrations.get(1001L).token.equals(gcm.getString("gcm_registration_id", "")));
        return backend.pushRegistrations.get(1001L).token;
    }

    @Test
    public void tokenIsKeptAfterAcceptanceAndRenewedAfterAnUpdate() {
        // A wrong stored password makes registration fail, which is only visible in the log, and
        // no token is stored.
        new SefPreferences(app).putString(SefPreferences.KEY_LOGIN_PASSWORD, "wrong");
        main();
        waitFor(() -> ShadowLog.getLogsForTag("TokenRegistration").stream()
                .anyMatch(l -> l.msg.equals("Push Registration failed")));
        assertNull(gcm.getString("gcm_registration_id", null));

        TestApp.login(backend.participants.get(0));
        String token = registeredOnStart();
        assertEquals("Android", backend.pushRegistrations.get(1001L).client);
        // A second start with the same app version registers the same token again.
        assertEquals(token, registeredOnStart());

        // Raising versionCode to 2 makes the next start fetch a new token and record version 2
        // both in the backend and in the preferences.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        String renewed = registeredOnStart();
        assertNotEquals(token, renewed);
        assertEquals("2", backend.pushRegistrations.get(1001L).appVersion);
        assertEquals(2, gcm.getInt("gcm_app_version", 0));
    }

    @Test
    public void failedRegistrationIsRetriedSoonWithoutHoldingUpTheProgram() throws ReflectiveOperationException {
        // Replaces the static GoogleCloudMessaging instance by reflection with one whose register
        // throws for the first six calls (the counter goes 6 down to 1) and then registers
        // normally.
        Field instance = GoogleCloudMessaging.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AtomicInteger failures = new AtomicInteger(6);
        instance.set(null, new GoogleCloudMessaging() {
            @Override
            public String register(String... senderIds) throws IOException {
                if (failures.getAndDecrement() > 0) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
                return super.register(senderIds);
            }
        });
        try {
            MainActivity main = main();
            waitFor(() -> main.findViewById(R.id.grid) != null);
            // The grid appears while registration attempts are still failing, so the retries do
            // not hold up the screen.
            assertTrue(failures.get() > 0);
            waitFor(() -> backend.pushRegistrations.containsKey(1001L));
        } finally {
            // The static instance is reset in finally so later tests do not get the failing stub.
            instance.set(null, null);
        }
    }

    /**
     * The faked top task decides whether the app counts as in front: its own package means
     * foreground, any other means background.
     */
    private void push(String text, String topPackage) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(topPackage, topPackage + ".Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageContent", text));
        // Idling lets the GCM receiver run and start the service; the service is then built from
        // that started intent and handled synchronously, and a second idle runs whatever it
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageInTheBackgroundIsNotifiedWhenAllowedAndOpensTheMessages() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("Hello Anna", "com.other.app");
        // Pushes are not allowed by default, so the first message posts no notification.
        assertEquals(0, shadowOf(notifications).size());

        new SefPreferences(app).putBoolean(SefPreferences.KEY_GCM_ALLOWED, true);
        push("Hello Anna", "com.other.app");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello Anna", shadowOf(notification).getContentText().toString());

        // After a second message, the first listed notification's tap intent carries the newest
        // message in the gcmMessage bundle.
        push("See you at ten", "com.other.app");
        notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("See you at ten", tap.getBundleExtra("gcmMessage").getString("messageContent"));
        // Opening MainActivity with that intent shows the networking message list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof NetworkingListFragment);
    }

    @Test
    public void messageWithTheAppInFrontReloadsTheOpenChatAndMarksTheMessages() {
        new SefPreferences(app).putBoolean(SefPreferences.KEY_GCM_ALLOWED, true);
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_messages);
        waitFor(() -> main.findViewById(R.id.listview) != null);
        ListView list = (ListView) main.findViewById(R.id.listview);
        // Opens the first conversation and waits until it shows its three existing entries.
        shadowOf(list).performItemClick(0);
        waitFor(() -> main.findViewById(R.id.content) != null
                && ((ViewGroup) main.findViewById(R.id.content)).getChildCount() == 3);

        // A new message to participant 1001 is added to the backend before the push, so the reload
        // can fetch it.
        State.Message message = new State.Message();
        message.id = "4";
        message.from = 1002;
        message.to = 1001;
        message.body = "See you at the foyer";
        message.timestamp = new java.util.Date();
        backend.messages.add(message);
        // With the app itself as the top task, the push reloads the open chat to four entries,
        // marks the messages menu item as new and posts no notification.
        push(message.body, app.getPackageName());
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.content)).getChildCount() == 4);
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_messages).getTitle().toString()
                .endsWith("(" + main.getString(R.string.networking_new_message) + ")"));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
