/*
 * Shows the user the email address stored under "LoginEmail" and, when the button is pressed,
 * calls the backend's login-test endpoint. On success it stores the returned login values through
 * StartActivity's shared parser and reopens StartActivity in load-only mode; on failure it shows a
 * popup. While the request runs, the button is disabled and the title-bar spinner is shown.
 */
package ch.fenrezo.sef.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.SefPreferences;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

public class RegistrationValidationActivity extends SEFActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws; it enables the title-bar spinner
		// that setLoading toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.registration_validation);

		String email = new SefPreferences(this).getString("LoginEmail");
		String info = getString(R.string.emailvalidation_text, email);
		setText(R.id.info, info);
	}

	public void onClick(View v) {
		// Disabling the button first stops repeated taps from starting parallel login tests;
		// onComplete turns it back on.
		setLoading(true);
		getRestInterface().executeGET(getServiceLocator().getLoginTest(), new HttpRequestCallback() {

			@Override
			public void onSuccess(RESTResponse response) {
				StartActivity.parseAndProcessLoginTestResponse(getApplicationContext(), response);

				// Goal new registered
				Tracking.log(Tracking.GAST_REGISTRIERT);
				Intent intent = new Intent(RegistrationValidationActivity.this, StartActivity.class);
				// With this extra set, StartActivity.init skips the first-run and stored-login
				// checks and goes straight to loadData.
				intent.putExtra(StartActivity.INTENT_KEY_LOAD_ONLY, true);
				startActivity(intent);
				finish();
			}

			@Override
			public void onError(RESTServiceError serviceError) {
				int title;
				int text;

				// Only a network failure shows the service's own message; any other error type
				// shows the email-validation reminder.
				if (serviceError.getType() == RESTServiceError.Type.NO_NETWORK) {
					title = R.string.error_title;
					text = serviceError.getErrorMsg();
				} else {
					title = R.string.emailvalidation;
					text = R.string.emailvalidation_text_short;
				}
				SefUtils.showPopup(RegistrationValidationActivity.this, title, text);
			}

			@Override
			public void onComplete() {
				setLoading(false);
			}
		});
	}

	private void setLoading(boolean loading) {
		setProgressBarIndeterminateVisibility(loading);
		findViewById(R.id.button).setEnabled(!loading);
	}
}
