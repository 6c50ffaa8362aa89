package ch.fenrezo.sef.login;

import android.content.Intent;
import android.os.Bundle;

import ch.fenrezo.sef.MainActivity;
import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.util.SefPreferences;

/**
 * Shows the user agreement. Accepting it is remembered and leads to the main screen as a guest;
 * cancelling closes the app.
 */
public class UserAgreementActivity extends SEFActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement);

		showDoneCancel(new OnDoneListener() {

			@Override
			public void onDone() {
				new SefPreferences(UserAgreementActivity.this).putBoolean(SefPreferences.KEY_FIRST_TIME_LOADED, false);
				startActivity(new Intent(UserAgreementActivity.this, MainActivity.class));
				finish();
			}

			@Override
			public void onCancel() {
				finish();
			}
		});
	}
}
