/*
 * Runs the launch screen and decides where the app goes next. BackendInfoLoader first reports
 * whether the app may start; only the Start result, or dismissing the optional-update popup
 * through its continue callback, reaches init. init either checks a stored login (checkLogin, then
 * tryLogin) or, in load-only mode, calls loadData directly. For participants, loadData fetches the
 * profile picture and the filter configuration, and proceed asks once for push and, on newer
 * devices, beacon consent before MainActivity. Loading the beacon list starts from onCreate in
 * parallel and does not take part in that chain.
 */
package ch.fenrezo.sef.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import ch.fenrezo.sef.AppInfo;
import ch.fenrezo.sef.MainActivity;
import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.SEFApplication;
import ch.fenrezo.sef.cache.SefCache;
import ch.fenrezo.sef.ibeacon.BeaconInfoLoader;
import ch.fenrezo.sef.model.FilterConfig;
import ch.fenrezo.sef.model.IBeacon;
import ch.fenrezo.sef.model.ProfilePicture;
import ch.fenrezo.sef.model.UserInfo;
import ch.fenrezo.sef.profile.ProfilePictureActivity;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.LoginHelper;
import ch.fenrezo.sef.util.SefLog;
import ch.fenrezo.sef.util.SefPreferences;
import ch.fenrezo.sef.util.SefUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends SEFActivity {

	private static final String TAG = "StartActivity";
	
	/**
	 * Boolean extra read in init; true skips the agreement and login checks, as
	 * RegistrationValidationActivity does.
	 */
	public static final String INTENT_KEY_LOAD_ONLY = "LoadOnly";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
		setContentView(R.layout.splash_screen);

		ImageView iv = (ImageView) findViewById(R.id.logo);
		iv.setImageResource(AppInfo.SPLASH_SCREEN_LOGO);
		// The loader is asynchronous, and the rest of startup runs only from its callback.
		new BackendInfoLoader(this, new BackendInfoLoader.OnLoadedListener() {

			@Override
			public void dataLoaded(BackendInfoLoader.BackendInfo backendInfoAction) {
				onBackendInfoActionLoaded(backendInfoAction);
			}
		}).execute();

		if (LoginHelper.isParticipant(this)) {
			new BeaconInfoLoader(this, new BeaconInfoLoader.OnBeaconLodedListener() {
				
				@Override
				public void beaconLoaded(List<IBeacon> beacons) {
					SefPreferences sefPrefs = new SefPreferences(StartActivity.this);
					SEFApplication sefApplication = (SEFApplication) getApplicationContext();

					// A null list leaves the stored beacons and the monitoring state unchanged.
					if (beacons != null) {
						sefPrefs.putBeaconList((ArrayList<IBeacon>) beacons);

						// "BeaconsAllowed" defaults to false, so monitoring is stopped each time a
						// list loads until the user enables beacons in showBeaconsDialog.
						boolean isBeaconUsed = sefPrefs.getBoolean("BeaconsAllowed", false);
						if (!isBeaconUsed) {
							sefApplication.stopMonitoringBeacons();
						}
					}
				}
			}).execute();
		}
	}

	private void onBackendInfoActionLoaded(BackendInfoLoader.BackendInfo backendInfoAction) {
		// UpdateOptional passes two dismiss callbacks, one continuing to init and one finishing;
		// UpdateMandatory and any unlisted result show a popup through showPopupAndFinish.
		if (backendInfoAction == BackendInfoLoader.BackendInfo.Start) {
			init();
		} else if (backendInfoAction == BackendInfoLoader.BackendInfo.UpdateOptional) {
			SefUtils.showPopup(this, AppInfo.APP_NAME_RESID, R.string.please_update, new SefUtils.OnDismissCallback() {

				@Override
				public void dismissed() {
					init();
				}
			}, new SefUtils.OnDismissCallback() {

				@Override
				public void dismissed() {
					finish();
				}
			});
		} else if (backendInfoAction == BackendInfoLoader.BackendInfo.UpdateMandatory) {
			SefUtils.showPopupAndFinish(this, AppInfo.APP_NAME_RESID, R.string.update_mandatory);
		} else {
			SefUtils.showPopupAndFinish(this, AppInfo.APP_NAME_RESID, R.string.out_of_service);
		}
	}

	private void init() {
		// The extra defaults to false, so a normal launch goes through checkLogin.
		boolean loadOnly = getIntent().getBooleanExtra(INTENT_KEY_LOAD_ONLY, false);
		SefLog.info(TAG, "LoadOnly is " + loadOnly);
		if (loadOnly) {
			loadData();
		} else {
			checkLogin();
		}
	}

	private void loadData() {
		SefLog.info(TAG, "is participant" + LoginHelper.isParticipant(this));
		// Both downloads start together; only loadFilters decides when proceed runs, and the
		// picture download never blocks startup.
		if (LoginHelper.isParticipant(this)) {
			loadProfilePicture();
			loadFilters();
		} else {
			proceed();
		}
	}

	private void checkLogin() {
		SefPreferences prefs = new SefPreferences(this);
		// The flag defaults to true, so a fresh install goes to the user agreement. Later launches
		// try the login when "LoginEmail" is set and continue as a guest when it is not.
		boolean firstTimeLoaded = prefs.getBoolean("FirstTimeLoaded", true);
		Log.i(TAG, "first time loaded: " + firstTimeLoaded);
		if (!firstTimeLoaded && prefs.getString("LoginEmail") != null) {
			tryLogin();
		} else if (!firstTimeLoaded && prefs.getString("LoginEmail") == null) {
			// just log in as guest user
			startMainActivity();
		} else {
			startUserAgreement();
		}
	}

	private void startUserAgreement() {
		Intent intent = new Intent(this, UserAgreementActivity.class);
		startActivity(intent);
		finish();
	}

	private void tryLogin() {
		getRestInterface().executeGET(getServiceLocator().getLoginTest(), new HttpRequestCallback() {

			@Override
			public void onSuccess(RESTResponse response) {

				parseAndProcessLoginTestResponse(getApplicationContext(), response);
				loadData();
			}

			@Override
			public void onError(RESTServiceError serviceError) {
				// Any non-network error clears the stored login and restarts from the user
				// agreement; a network failure keeps the stored values and closes with the
				// service's message.
				if (serviceError.getType() != RESTServiceError.Type.NO_NETWORK) {
					LoginHelper.clearLoginPrefValues(StartActivity.this);
					Intent intent = new Intent(StartActivity.this, UserAgreementActivity.class);
					startActivity(intent);
					finish();
				} else {
					SefUtils.showPopupAndFinish(StartActivity.this, serviceError.getErrorMsg());
				}
			}
		});
	}

	/**
	 * Package-private and static so RegistrationValidationActivity can reuse it. The date format
	 * tells Gson how to parse date fields in the UserInfo JSON, and only cardcode and role are
	 * kept.
	 */
	static void parseAndProcessLoginTestResponse(Context context, RESTResponse response) {
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss z").create();

		UserInfo userInfo = gson.fromJson(response.getEntityContent(), UserInfo.class);
		
		LoginHelper.setLoginPrefValues(context, userInfo.getCardcode(), userInfo.getRole());
	}

	private void loadFilters() {
		FilterConfig filterConfig = getFilterConfig();
		// If a filter config is cached, proceed runs at once and this request only refreshes the
		// cache. With no cache, startup waits for the response, and an error closes the activity.
		final boolean waitForResponse = filterConfig == null;

		getRestInterface().executeGET(getServiceLocator().getFilters(), new HttpRequestCallback() {

			@Override
			public void onSuccess(RESTResponse response) {
				FilterConfig filterConfig = new Gson().fromJson(response.getEntityContent(), FilterConfig.class);
				SefCache.getInstance().setFilterConfig(filterConfig);
				// The raw JSON is stored so a later launch can start from the cached config
				// without waiting.
				new SefPreferences(StartActivity.this).putString(SefPreferences.KEY_CACHE_FILTER, response.getEntityContent());

				if (waitForResponse) {
					proceed();
				}
			}

			@Override
			public void onError(RESTServiceError serviceError) {
				if (waitForResponse) {
					SefUtils.showPopupAndFinish(StartActivity.this, serviceError.getErrorMsg());
				}
			}
		});

		// This runs right after the request is issued, so the background refresh may finish after
		// this activity has already moved on.
		if (!waitForResponse) {
			proceed();
		}
	}

	/**
	 * Loading the cached JSON also publishes it to SefCache; returns null when nothing is cached.
	 */
	private FilterConfig getFilterConfig() {
		String filter = new SefPreferences(this).getString("CacheFilter");

		FilterConfig filterConfig = null;
		if (filter != null) {
			filterConfig = new Gson().fromJson(filter, FilterConfig.class);
			SefCache.getInstance().setFilterConfig(filterConfig);
		}

		return filterConfig;
	}

	private void proceed() {
		if (LoginHelper.isParticipant(this)) {
			final SefPreferences sefPrefs = new SefPreferences(this);
			// The push dialog appears only while "GcmAllowed" has never been written; either
			// button writes it, so it is asked once.
			if (!sefPrefs.contains("GcmAllowed")) {
				showPushDialog(sefPrefs);
			} else {
				startMainActivity();
			}
		} else {
			startMainActivity();
		}
	}

	/**
	 * Either choice is stored under "BeaconsAllowed", which onCreate's beacon listener reads on
	 * later launches; declining also stops monitoring at once, and both buttons open MainActivity.
	 */
	private void showBeaconsDialog(final SefPreferences sefPrefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
		builder.setTitle(R.string.beacon_notification_title);
		builder.setMessage(R.string.beacon_notification_text);
		builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sefPrefs.putBoolean("BeaconsAllowed", true);
				startMainActivity();
			}
		});

		builder.setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sefPrefs.putBoolean("BeaconsAllowed", false);
				((SEFApplication)getApplication()).stopMonitoringBeacons();
				startMainActivity();
			}
		});

		builder.show();
	}

	private void showPushDialog(final SefPreferences sefPrefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
		builder.setTitle(R.string.push_notification_title);
		builder.setMessage(R.string.push_notification_text);
		builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sefPrefs.putBoolean("GcmAllowed", true);
				// The beacon question is only asked from API 18 on, the level where Android's
				// Bluetooth LE APIs start; older devices go straight to MainActivity.
				if (Build.VERSION.SDK_INT >= 18) {
					showBeaconsDialog(sefPrefs);
				} else {
					startMainActivity();
				}
			}
		});

		builder.setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sefPrefs.putBoolean("GcmAllowed", false);
				if (Build.VERSION.SDK_INT >= 18) {
					showBeaconsDialog(sefPrefs);
				} else {
					startMainActivity();
				}
			}
		});

		builder.show();
	}

	private void startMainActivity() {
		// finish() removes the splash screen from the back stack, so Back in MainActivity does not
		// return here.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void loadProfilePicture() {

		final Uri pictureUri = ProfilePictureActivity.getProfilePictureUri();

		Log.d(TAG, "Should download picture");

		final long cardcode = LoginHelper.getCardcode(this);

		// Fire-and-forget: errors are ignored, and the empty onPostExecute means nothing waits for
		// the file write.
		getRestInterface().executeGET(getServiceLocator().getSefContactBase64Picture(cardcode), new HttpRequestCallback() {

			@Override
			public void onSuccess(RESTResponse response) {
				String data = response.getEntityContent();
				ProfilePicture dto = new Gson().fromJson(data, ProfilePicture.class);
				new SavePictureTask(pictureUri, dto.getData()) {

					@Override
					protected void onPostExecute(Void result) {
					}
				}.execute();
			}

			@Override
			public void onError(RESTServiceError serviceError) {
			}

		});
	}
}
