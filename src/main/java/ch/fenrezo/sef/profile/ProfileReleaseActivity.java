/*
 * Lets the user choose which contact details (phone, mobile, email) are released, and whether the
 * release extends to all participants. onCreate shows a wait layout while it GETs the current
 * privacy settings, then showScreen replaces it with the toggle layout, filled from the response.
 * Pressing the release button builds settings from the toggles and PUTs them to the same service
 * address. A successful PUT finishes the activity, while an error clears the loading indicator and
 * shows the message.
 */
package ch.fenrezo.sef.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.model.ProfilePrivacy;
import ch.fenrezo.sef.model.ProfilePrivacy.PrivacySettings;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.util.LoginHelper;
import ch.fenrezo.sef.util.SefUtils;

import com.google.gson.Gson;

public class ProfileReleaseActivity extends SEFActivity  {

	private static final String TAG = "ProfileReleaseActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait);
		
		//when the screen is opened, the current release data is received from the server
		getRestInterface().executeGET(
				getServiceLocator().getProfilePrivacy(), new HttpRequestCallback() {
			
			@Override
			public void onSuccess(RESTResponse response) {
				Log.i(TAG, "response: " + response);
				Gson gson = new Gson();
				// The JSON body is mapped onto ProfilePrivacy, and its privacy settings pre-set
				// the toggles.
				ProfilePrivacy profilePrivacy = gson.fromJson(response.getEntityContent(), ProfilePrivacy.class);
				
				showScreen(profilePrivacy.getPrivacySettings());
				
			}

			@Override
			public void onError(RESTServiceError serviceError) {
				SefUtils.showPopupAndFinish(ProfileReleaseActivity.this, serviceError.getErrorMsg());
			}
			
		});
	}

	private void showScreen(PrivacySettings privacySettings) {
		setContentView(R.layout.profile_edit_release);
		
		setText(R.id.info, getInfoText(this));
		
		setToggleButton(R.id.toggleButtonPhone, privacySettings.isPhone());
		setToggleButton(R.id.toggleButtonMobile, privacySettings.isHandy());
		setToggleButton(R.id.toggleButtonEmail, privacySettings.isEmail());
		setToggleButton(R.id.toggleButtonReleaseAll, privacySettings.isExtendedToAllParticipants());
		
		
		// The row is only hidden; for this role getPrivacySettings forces releaseToAll to true, so
		// the state of the hidden toggle is ignored.
		if (LoginHelper.isParticipant(this, "TEILNEHMER")) {
			//hide "release all" for participants
			findViewById(R.id.releaseAll).setVisibility(View.GONE);
		}
		
		Button releaseButton = (Button) findViewById(R.id.releaseButton);
		
		releaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick()");
				onClickDone();
			}
		});		
	}
	
	private void setToggleButton (int resid, boolean checked) {
		CompoundButton ct = (CompoundButton) findViewById(resid);
		ct.setChecked(checked);
	}
	
    private void onClickDone() {
    	//the current release settings are put to the server as soon as the "done" button is pressed
       	setLoadingIndicator(true);
       	
       	PrivacySettings privacySettings = getPrivacySettings(this);
 
       	getRestInterface().executePUT(
    			getServiceLocator().getProfilePrivacy(), new SefRestData(privacySettings), new HttpRequestCallback() {
    			
    			@Override
    			public void onSuccess(RESTResponse response) {
    				finish();
    			}
    
    			@Override
    			public void onError(RESTServiceError serviceError) {
    				// Turns the indicator off again so the user can retry with the same toggle
    				// states.
    				setLoadingIndicator(false);
    				SefUtils.showPopup(ProfileReleaseActivity.this, serviceError.getErrorMsg());
    			}
    			
    		});
    }	
    

	/**
	 * Get the info text for the current user
	 * @param context
	 * @return the info text
	 */
	public static String getInfoText(Context context) {
		int resid;
		
		// Roles are checked in order, so a user matching both CEO and POWERPRENEUR gets the CEO
		// text; any other user gets the default text.
		if ( LoginHelper.isParticipant(context, "CEO") ) {
			resid = R.string.release_data_expl_ceo;
		} else if ( LoginHelper.isParticipant(context, "POWERPRENEUR") ) {
			resid = R.string.release_data_expl_pp;
		} else {
			resid = R.string.release_data_expl_tn;
		}		
		
		return context.getString((resid));
	}

	/**
	 * Get the privacy settings from this activity 
	 * @param activity
	 * @return the privacy settings
	 */
	public static PrivacySettings getPrivacySettings(Activity activity) {
		// Toggles are found through the decor view, so the activity's current layout must contain
		// the toggle IDs read below; otherwise findViewById returns null and isChecked throws.
		View v = activity.getWindow().getDecorView();
		
		boolean releaseToAll;
		
		if ( LoginHelper.isParticipant(activity, "TEILNEHMER") ) {
			//the release status for all participants is forced to true for participants
			releaseToAll = true;
		} else {
			releaseToAll = getToggleButton(v, R.id.toggleButtonReleaseAll);
		}
		
		PrivacySettings privacySettings = new PrivacySettings();
		
		privacySettings.setPhone(getToggleButton(v, R.id.toggleButtonPhone));
		privacySettings.setHandy(getToggleButton(v, R.id.toggleButtonMobile));
		privacySettings.setEmail(getToggleButton(v, R.id.toggleButtonEmail));
		privacySettings.setExtendedToAllParticipants(releaseToAll);

		return privacySettings;
	}

	/**
	 * Each ID must belong to a CompoundButton, or the cast fails.
	 */
	private static boolean getToggleButton(View v, int resid) {
		CompoundButton ct = (CompoundButton) v.findViewById(resid);
		return ct.isChecked();
	}
}
