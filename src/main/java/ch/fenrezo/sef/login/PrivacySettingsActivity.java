/*
 * Screen that shows the release info text and, when its button is pressed, sends the privacy
 * settings read from the views with a PUT. Success opens StartActivity with LoadOnly set and
 * finishes this screen. Failure hides the loading indicator and shows the service's error message,
 * leaving the screen open for another try.
 */
package ch.fenrezo.sef.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.model.ProfilePrivacy;
import ch.fenrezo.sef.profile.ProfileReleaseActivity;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.util.SefUtils;

public class PrivacySettingsActivity extends SEFActivity
{
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_edit_release);
		// Both the info text and the settings come from static helpers of ProfileReleaseActivity,
		// so this screen relies on the view ids those helpers read from profile_edit_release.
		setText(R.id.info, ProfileReleaseActivity.getInfoText(this));

		Button releaseButton = (Button)findViewById(R.id.releaseButton);
		releaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("PrivacySettingsActivity", "onClick()");
				onClickDone();
			}
		});
	}

	public void onClickDone() {
		setLoadingIndicator(true);
		
		ProfilePrivacy.PrivacySettings privacySettings = ProfileReleaseActivity.getPrivacySettings(this);
				
		getRestInterface().executePUT(getServiceLocator().getProfilePrivacy(), new SefRestData(privacySettings), new HttpRequestCallback() {
			
			@Override
			public void onSuccess(RESTResponse response) {
				Intent intent = new Intent(PrivacySettingsActivity.this, StartActivity.class);
				intent.putExtra("LoadOnly", true);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void onError(RESTServiceError serviceError) {
				setLoadingIndicator(false);
				SefUtils.showPopup(PrivacySettingsActivity.this, serviceError.getErrorMsg());
				
			}
		});
	}
	
}
