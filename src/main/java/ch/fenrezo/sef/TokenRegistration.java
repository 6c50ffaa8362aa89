/*
 * Obtains a push registration id from Google Cloud Messaging, sends it to the app's server and
 * caches it in shared preferences. registerToken first checks Play Services, then reads the cached
 * id. That id is empty when none is stored or when the app's version code changed after it was
 * saved. A background task calls GCM only when the id is empty, PUTs a Token to the
 * push-registration endpoint, and stores the id with the current version code only after a 2xx
 * answer, so a later start reuses it.
 */
package ch.fenrezo.sef;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import ch.fenrezo.sef.model.Token;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.util.SefLog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

public class TokenRegistration {

	static final String TAG = TokenRegistration.class.getSimpleName();
	private static final String PROPERTY_APP_VERSION = "gcm_app_version";
	private static final String PROPERTY_REG_ID = "gcm_registration_id";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Highest retry index: attempts run with retry 0 through 10, so there are at most eleven
	 * tries.
	 */
	private static final int NUMBER_OF_RETRIES = 10;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static void registerToken(final SEFActivity activity) {
		GoogleCloudMessaging.getInstance(activity);
		// On failure checkPlayServices has already shown a dialog or finished the activity, so
		// nothing more happens here.
		if (checkPlayServices(activity)) {
			String regid = getRegistrationId(activity);
			registerInBackground(activity, regid);
		} else {
			SefLog.info(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Runs the registration off the UI thread on the shared thread pool; an empty existingRegid
	 * means a new id must be requested from GCM.
	 */
	private static void registerInBackground(final SEFActivity activity, final String existingRegid) {
		new AsyncTask<Integer, Void, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				// The first execute argument is the retry index: the outer call passes 0, and each
				// retry recurses with the next index.
				Integer retry = params[0];
				// Wait before each retry, longer with every attempt
				if (retry > 0) {
					try {
						// The wait doubles from 100 ms: 100 ms, 200 ms, ... 51 200 ms before the
						// tenth retry. An interrupt is only logged and the attempt goes ahead.
						Thread.sleep((long) (100 * Math.pow(2, retry - 1)));
					} catch (InterruptedException e) {
						SefLog.error(TAG, e.getMessage(), e);
					}
				}
				String msg = "";
				try {
					// A cached id is sent again without contacting GCM; only an empty one triggers
					// register.
					String regid = !existingRegid.isEmpty() ? existingRegid
							: register(activity, retry);
					final Token token = new Token();
					token.setClient("Android");
					token.setAppVersion(String.valueOf(getAppVersion(activity)));
					// Only German is passed through; every other default language, French for
					// example, is sent as en.
					token.setLanguage(Locale.getDefault().getLanguage()
							.equals("de") ? "de" : "en");
					token.setToken(regid);
					SefLog.info(TAG, "Sending token to server");
					activity.getRestInterface().executePUT(activity.getServiceLocator().getPushRegistration(), new SefRestData(token),
							new HttpRequestCallback() {

								@Override
								public void onSuccess(RESTResponse restResponse) {
									// Only a 2xx status stores the id. Any other status or an
									// error leaves the cache as it was, so the next registerToken
									// sends it again.
									if (restResponse.getStatusCode() >= 200 && restResponse.getStatusCode() < 300) {
										SefLog.info(TAG, "push notification registered: status code: " + restResponse.getStatusCode());
										storeRegistrationId(activity, regid);
									} else {
										SefLog.error(TAG, "push notification server registration failed: status code: " + restResponse.getStatusCode());
									}

								}

								@Override
								public void onError(RESTServiceError serviceError) {
									SefLog.error(TAG, "Push Registration failed");
								}
							});
					// This message is set as soon as executePUT returns, before the server's
					// answer reaches the callback.
					msg = "Sucessfully registered device";
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					SefLog.error(TAG, msg);
					// The nested call waits with a growing delay and returns its own message; once
					// retry reaches 10 the chain stops and reports failure.
					if (retry < NUMBER_OF_RETRIES) {
						msg = doInBackground(retry + 1);
					} else {
						msg = "Registration Failed after " + NUMBER_OF_RETRIES
								+ " retries";
					}
				}
				return msg;
			}

			private String register(SEFActivity activity, Integer retry)
					throws IOException {
				SefLog.info(TAG, "Registering device SERVER_ID=" + SENDER_ID + " retry " + retry);

				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
				String newRegid = gcm.register(SENDER_ID);
				SefLog.info(TAG, "Device registered");
				return newRegid;
			}

			@Override
			protected void onPostExecute(String msg) {
				SefLog.info(TAG, "post execute: " + msg);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, null, null);

	}

	/**
	 * Saves the id with the current version code so that getRegistrationId drops it after an app
	 * update. commit writes synchronously, and it runs from the request callback.
	 */
	static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		SefLog.info(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. A user-recoverable problem shows
	 * Google's resolution dialog; any other problem finishes the activity.
	 */
	private static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				SefLog.error(TAG, "userRecoverableError: " + resultCode);
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				SefLog.info(TAG, "This device is not supported.");
				activity.finish();
			}
			return false;
		}
		return true;
	}

	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			SefLog.info(TAG, "Registration not found.");
			return "";
		}
		// A missing version reads as Integer.MIN_VALUE, so an id stored without one counts as
		// stale.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			SefLog.info(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Reads and writes both use this private preferences file, so the id and version keys live
	 * together.
	 */
	private static SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences("SEF_APP_PREFS",
				Context.MODE_PRIVATE);
	}
}
