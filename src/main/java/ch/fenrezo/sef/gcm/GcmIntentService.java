package ch.fenrezo.sef.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import ch.fenrezo.sef.MainActivity;
import ch.fenrezo.sef.R;
import ch.fenrezo.sef.util.SefPreferences;
import ch.fenrezo.sef.util.Tracking;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Logged for every delivered intent, including message types that produce no notification.
        Tracking.log(Tracking.PUSH_EMPFANGEN);
        Bundle extras = intent.getExtras();
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // Other message types are ignored, but the wake lock below is still released.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Broadcasts a new chat message if the app is in the foreground, otherwise
     * puts the message into a notification and posts it, if allowed.
     */
    private void sendNotification(Bundle extras) {
        // Only the top activity of the most recent task is checked. The app counts as in the
        // foreground when that activity's package starts with "ch.fenrezo.".
        ActivityManager.RunningTaskInfo info = ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(
                1).get(0);
        ComponentName componentInfo = info.topActivity;

        if (componentInfo.getPackageName().startsWith("ch.fenrezo.")) {

            Intent intent = new Intent();
            // The broadcast carries no extras, so receivers get no message content from it.
            intent.setAction("ch.fenrezo.sef.networking.NEW_CHAT_MESSAGE");
            sendBroadcast(intent);

        } else if (new SefPreferences(this).getBoolean("GcmAllowed")) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A missing "messageContent" key is shown as the text "null".
            String msg = String.valueOf(extras.get("messageContent"));
            Intent intent = new Intent(this, MainActivity.class);

            // The whole GCM bundle goes to MainActivity for handling when the notification is
            // tapped.
            intent.putExtra("gcmMessage", extras);

            // Extras are not part of PendingIntent identity, so an existing matching PendingIntent
            // gets this message's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String txt = getString(R.string.app_title);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle(txt)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setDefaults(Notification.DEFAULT_ALL);

            mBuilder.setContentIntent(contentIntent);
            mBuilder.setAutoCancel(true);
            Notification notification = mBuilder.build();

            // The fixed id means each new notification replaces the previous one.
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
