package ch.fenrezo.sef.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM messages and hands them to GcmIntentService, holding a wake lock until the
 * service has handled them.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
	}
}
