/*
 * Login screen that checks an email and password locally, then confirms them with a login-test
 * GET. The credentials are saved to preferences before the request and cleared again if it fails.
 * On success the response is processed, the login is tracked, and StartActivity opens with
 * LoadOnly set while this screen finishes. Done triggers login and Cancel closes the screen.
 */
package ch.fenrezo.sef.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.LoginHelper;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

public class LoginActivity extends SEFActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		showDoneCancel(new OnDoneListener() {

			@Override
			public void onDone() {
				login();

			}
			@Override
			public void onCancel() {
				finish();
			}
		});

	}

	/**
	 * Validation stops at the first failure and shows one popup. No request is sent until the
	 * email matches the address pattern and the password is non-empty.
	 */
	public void login() {
		String email = getEditText(R.id.email);
		String password = getEditText(R.id.password);

		if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			SefUtils.showPopup(this, R.string.invalid_email_txt);
		}
		else if (TextUtils.isEmpty(password)) {
			SefUtils.showPopup(this, R.string.login_error_no_password);
		}
		else {
			// Stored before the request and removed in onError, so rejected credentials do not
			// remain in preferences.
			LoginHelper.setLoginPrefValues(this, email, password);
			setLoadingIndicator(true);
			getRestInterface().executeGET(getServiceLocator().getLoginTest(), new HttpRequestCallback() {


				@Override
				public void onSuccess(RESTResponse response) {
					StartActivity.parseAndProcessLoginTestResponse(getApplicationContext(), response);
					Tracking.log(Tracking.ANMELDUNG_ERFOLGREICH);
					Intent intent = new Intent(LoginActivity.this, StartActivity.class);
					intent.putExtra("LoadOnly", true);
					startActivity(intent);

					// Finishing removes the login screen from the back stack, so back does not
					// return here.
					finish();
				}


				@Override
				public void onComplete() {
					// Hides the indicator shown before the request; neither onSuccess nor onError
					// does so itself.
					setLoadingIndicator(false);
				}

				@Override
				public void onError(RESTServiceError serviceError) {
					LoginHelper.clearLoginPrefValues(LoginActivity.this);
					int errorTitle = 0;
					int errorText = 0;
					// Only a missing network shows the service's own message; any other failure is
					// reported as invalid credentials.
					if (serviceError.getType() == RESTServiceError.Type.NO_NETWORK) {
						errorTitle = R.string.error_title;
						errorText = serviceError.getErrorMsg();
					}
					else {
						errorTitle = R.string.login_error_title;
						errorText = R.string.invalid_login_txt;
					}

					SefUtils.showPopup(LoginActivity.this, errorTitle, errorText);
				}
			});
		}

	}

	public void onClickForgotPassword(View v) {
		Intent intent = new Intent(this, ResetPasswordActivity.class);
		startActivity(intent);
	}

}
