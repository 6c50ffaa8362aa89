/*
 * Drives registration as a chain of requests and screens. register validates the email, the
 * matching passwords and the token, then POSTs the details. Both the success and the error
 * response are read for a statusCode, and only NO_ERRORS continues. After that the credentials are
 * stored and a login-test GET follows: its failure leads to UserAgreementActivity, and its success
 * stores the card code and role and then fetches the server's profile picture. An existing picture
 * is saved locally and privacy settings open. Otherwise any local picture file is deleted and
 * ProfilePictureActivity is started for a result; its bytes are uploaded before privacy settings
 * open.
 */
package ch.fenrezo.sef.login;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.model.ProfilePicture;
import ch.fenrezo.sef.model.RegistrationDetail;
import ch.fenrezo.sef.model.UserInfo;
import ch.fenrezo.sef.profile.ProfilePictureActivity;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.util.LoginHelper;
import ch.fenrezo.sef.util.SefLog;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends SEFActivity
{
	private static final String TAG = "RegistrationActivity";

	/**
	 * Values of registrationResponse.statusCode that parseStatusCode compares against with equals.
	 */
	private static final String REG_STATUS_CODE_NO_ERROR = "NO_ERRORS";
	private static final String REG_STATUS_CODE_COMBINATION_ERROR = "COMBINATION_ERROR";
	private static final String REG_STATUS_CODE_EMAIL_ERROR = "EMAIL_ERROR";
	private static final String REG_STATUS_CODE_ALREADY_ACTIVE = "ALREADY_ACTIVE";
	private static final String REG_STATUS_CODE_TOKEN_ERROR = "TOKEN_ERROR";
	private static final String REG_STATUS_CODE_TOKEN_EMAIL_ERROR = "TOKEN_EMAIL_ERROR";
	private static final String REG_STATUS_CODE_UNKNOWN_ERROR = "UNKNOWN_ERROR";

	/**
	 * Links startActivityForResult in takePicture to the matching case in onActivityResult.
	 */
	private static final int REQUEST_CODE_TAKE_PICTURE = 100;

	/**
	 * Intent extra that makes Cancel report RESULT_CANCELED to the caller before finishing.
	 */
	public static final String SEND_RESULT_CODE = "isSendResult";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		final boolean sendResultCode = getIntent().getBooleanExtra(SEND_RESULT_CODE, false);

		showDoneCancel(new OnDoneListener() {

			@Override
			public void onDone() {
				register();
			}

			@Override
			public void onCancel() {
				if (sendResultCode)
				{
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent);
					finish();
				}
				else
				{
					finish();
				}
			}
		});
	}

	/**
	 * Checks run in order and only the first failure is shown. The passwords must be non-empty and
	 * equal, and the token must be non-empty.
	 */
	public void register() {
		String email = getEditText(R.id.email);
		String password = getEditText(R.id.password);
		String passwordConfirm = getEditText(R.id.password_confirm);
		String token = getEditText(R.id.code);

		if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			SefUtils.showPopup(this, R.string.invalid_email_txt);
		}
		else if (TextUtils.isEmpty(password) || !password.equals(passwordConfirm)) {
			SefUtils.showPopup(this, R.string.pw_error_title, R.string.pw_error);
		}
		else if (TextUtils.isEmpty(token)) {
			SefUtils.showPopup(this, R.string.reg_response_error_already_registered_title, R.string.error_empty_token);
		}
		else {
			// Old login values are cleared before the request, so they are set again only after
			// the server answers NO_ERRORS.
			LoginHelper.clearLoginPrefValues(this);
			RegistrationDetail registrationDetail = new RegistrationDetail();
			registrationDetail.setEmail(email);
			registrationDetail.setPassword(password);
			registrationDetail.setToken(token);

			setLoadingIndicator(true);

			getRestInterface().executePOST(getServiceLocator().getRegistration(),
					new SefRestData(registrationDetail),
					new HttpRequestCallback() {

						@Override
						public void onComplete() {
							setLoadingIndicator(false);
						}

						@Override
						public void onSuccess(RESTResponse response) {
							onRegistrationResponse(response, email, password, token);
						}

						@Override
						public void onError(RESTServiceError serviceError) {
							// Error replies carry a body as well, so they are parsed the same way
							// as successes to get the specific status code.
							onRegistrationResponse(serviceError.getRestResponse(), email, password, token);
						}
					});
		}
	}

	public void onLogin(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Both fields are read from registrationResponse, and a missing or mistyped participant or
	 * statusCode shows the communication error popup. Credentials are saved only when
	 * parseStatusCode returns true.
	 */
	private void onRegistrationResponse(RESTResponse restResponse, String email, String password, String token) {
		try
		{
			new JSONObject(restResponse.getEntityContent()).getJSONObject("registrationResponse").getBoolean("participant");
			String statusCode = new JSONObject(restResponse.getEntityContent()).getJSONObject("registrationResponse").getString("statusCode");

			boolean isOk = parseStatusCode(statusCode);
			if (isOk)
			{
				LoginHelper.setLoginPrefValues(RegistrationActivity.this, email, password);
				loginTest();
			}
		}
		catch (JSONException e)
		{
			SefUtils.showPopup(RegistrationActivity.this, R.string.error_communication);
		}
	}

	/**
	 * Any code other than NO_ERRORS counts as a failure: it shows a popup and is tracked together
	 * with the stored card code. COMBINATION_ERROR and EMAIL_ERROR share the same unknown-email
	 * texts.
	 */
	private boolean parseStatusCode(String statusCode) {
		int errorMsgId = -1;
		int errorMsgTitleId = -1;
		boolean isOk = false;

		if (statusCode.equals(REG_STATUS_CODE_NO_ERROR))
		{
			isOk = true;
		}
		else if (statusCode.equals(REG_STATUS_CODE_ALREADY_ACTIVE))
		{
			errorMsgId = R.string.reg_response_error_already_registered;
			errorMsgTitleId = R.string.reg_response_error_already_registered_title;
		}
		else if (statusCode.equals(REG_STATUS_CODE_COMBINATION_ERROR))
		{
			errorMsgId = R.string.reg_response_error_unkown_email;
			errorMsgTitleId = R.string.reg_response_error_unkown_email_title;
		}
		else if (statusCode.equals(REG_STATUS_CODE_EMAIL_ERROR))
		{
			errorMsgId = R.string.reg_response_error_unkown_email;
			errorMsgTitleId = R.string.reg_response_error_unkown_email_title;
		}
		else if (statusCode.equals(REG_STATUS_CODE_TOKEN_ERROR))
		{
			errorMsgId = R.string.reg_response_error_unkown_token;
			errorMsgTitleId = R.string.reg_response_error_unkown_token_title;
		}
		else if (statusCode.equals(REG_STATUS_CODE_TOKEN_EMAIL_ERROR))
		{
			errorMsgId = R.string.reg_response_error_email_token_error;
			errorMsgTitleId = R.string.reg_response_error_email_token_error_title;
		}
		else if (statusCode.equals(REG_STATUS_CODE_UNKNOWN_ERROR))
		{
			errorMsgId = R.string.reg_response_error_unkown;
			errorMsgTitleId = R.string.reg_response_error_unkown_title;
		}

		if (!isOk)
		{
			SefUtils.showPopup(this, errorMsgTitleId, errorMsgId);
			Tracking.log(Tracking.TEILNEHMER_REGISTRIERUNG, "errorCode: " + statusCode + " cardcode: " + LoginHelper.getCardcode(this));
		}

		return isOk;
	}

	/**
	 * An empty answer, a null or empty picture on the server, or a failed request, leads to taking
	 * a new one.
	 * Otherwise the server's picture is saved to the local profile picture Uri, and privacy
	 * settings open once that task has finished.
	 */
	private void checkProfilePicture() {
		final Uri pictureUri = ProfilePictureActivity.getProfilePictureUri();
		long cardcode = LoginHelper.getCardcode(this);

		getRestInterface().executeGET(getServiceLocator().getSefContactBase64Picture(cardcode), new HttpRequestCallback() {

			@Override
			public void onSuccess(RESTResponse response) {
				String data = response.getEntityContent();

				ProfilePicture dto = new Gson().fromJson(data, ProfilePicture.class);
				if (dto == null || dto.getData() == null || dto.getData().isEmpty()) {
					takePicture();
				}
				else {
					// The picture is saved off the UI thread, and privacy settings open only after
					// saving has finished.
					new SavePictureTask(pictureUri, dto.getData()) {
						@Override
						protected void onPostExecute(Void result) {
							proceedPrivacySettings();
						}
					}.execute();
				}
			}

			@Override
			public void onError(RESTServiceError serviceError) {
				takePicture();
			}
		});
	}

	/**
	 * A leftover picture file is removed through its MediaStore entry before
	 * ProfilePictureActivity is started. The "registration" extra is read by that activity.
	 */
	private void takePicture() {
		Uri pictureUri = ProfilePictureActivity.getProfilePictureUri();
		if (SefUtils.doesFileExist(pictureUri)){
			File file = new File(pictureUri.getPath());
			Uri uri = getFileUri(this, file.getAbsolutePath());
			deleteFile(uri);
		}

		Intent intent = new Intent(this, ProfilePictureActivity.class);
		intent.putExtra("registration", true);
		startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
	}

	/**
	 * Sets the entry's media type to image, then deletes it. Returns true only when at least one
	 * row was removed. Any Throwable is logged, and the method then returns false.
	 */
	private boolean deleteFile(Uri uri) {
		boolean deleted = false;

		try {

			ContentResolver resolver = getContentResolver();
			ContentValues contentValues = new ContentValues();
			int media_type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
			contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, media_type);
			resolver.update(uri, contentValues, null, null);

			int count = resolver.delete(uri, null, null);
			if(count > 0) {
				deleted = true;
			}
		}
		catch (Throwable e) {
			SefLog.error(TAG, "Unable to delete file: " +  e.toString());
		}

		return deleted;
	}

	/**
	 * Searches the external files collection for a row whose DATA column equals the full path.
	 * When the first match has that path, its id-based content Uri is returned. When no row
	 * exists, a new row is inserted and its Uri returned. A null resolver, a path mismatch or any
	 * Throwable gives null.
	 */
	private Uri getFileUri(Context context, String fullname) {
		Uri result = null;

		try {
			Uri resultUri = null;
			ContentResolver contentResolver = context.getContentResolver();
			if (contentResolver == null) {
				resultUri = null;
			}
			else {
				resultUri = MediaStore.Files.getContentUri("external");
				String[] projection = new String[] { "_id", MediaStore.Images.ImageColumns.DATA };
				String selection = MediaStore.Images.Media.DATA + " = ? ";
				String[] selectionArgs = new String[] { fullname };
				String sortOrder = "_id";
				Cursor cursor = contentResolver.query(resultUri, projection, selection, selectionArgs, sortOrder);

				if (cursor != null) {
					try {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
							String data = cursor.getString(dataColumn);
							if (data.equals(fullname)) {
								int idColumn = cursor.getColumnIndex("_id");
								long id = cursor.getLong(idColumn);
								resultUri = MediaStore.Files.getContentUri("external", id);
							}
							else {
								resultUri = null;
							}
						}
						else { // entry does not exists yet in MediaStore for this file
							ContentValues contentValues = new ContentValues();
							contentValues.put(MediaStore.Images.ImageColumns.DATA, fullname);
							resultUri = MediaStore.Files.getContentUri("external");
							resultUri = contentResolver.insert(resultUri, contentValues);
						}
					}
					catch (Throwable e) {
						resultUri = null;
					}
					finally	{
						// Closes the cursor on every path, including when the lookup or insert
						// throws.
						cursor.close();
					}
				}
			}

			result = resultUri;
		}
		catch (Throwable t) {
			result = null;
		}

		return result;
	}

	/**
	 * Finishing keeps registration out of the back stack once the flow has moved on.
	 */
	private void proceedPrivacySettings() {
		Intent intent = new Intent(this, PrivacySettingsActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the picture screen continues the flow. Cancelling leaves the user
		// on this screen and shows no message.
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				// The picture screen returns the picture bytes in the "data" extra, and they are
				// sent to the server as they are.
				final byte[] newPicture = data.getByteArrayExtra("data");

				setLoadingIndicator(true);
				sendPicture(newPicture);
			}
			break;
		}
	}

	private void sendPicture(final byte[] picture) {
		getRestInterface().executePUT(getServiceLocator().getPutProfilePicture(), new SefRestData(picture), new HttpRequestCallback() {

			@Override
			public void onSuccess(RESTResponse response) {
				Tracking.log(Tracking.PROFILBILD_GEAENDERT);

				// Privacy settings open only after the server has accepted the picture. On error
				// the user stays here and sees the service's message.
				setLoadingIndicator(false);
				proceedPrivacySettings();
			}

			@Override
			public void onError(RESTServiceError serviceError) {
				setLoadingIndicator(false);
				SefUtils.showPopup(RegistrationActivity.this, serviceError.getErrorMsg());
			}
		});
	}


	private void loginTest() {
		getRestInterface().executeGET(getServiceLocator().getLoginTest(), new HttpRequestCallback() {


			@Override
			public void onSuccess(RESTResponse response) {
				// The login data is processed before the picture check, because
				// checkProfilePicture reads the card code stored by
				// parseAndProcessLoginTestResponse.
				Tracking.log(Tracking.TEILNEHMER_REGISTRIERT);
				parseAndProcessLoginTestResponse(getApplicationContext(), response);
				checkProfilePicture();
			}

			@Override
			public void onError(RESTServiceError serviceError) {
				// go to UserAgreement
				Intent intent = new Intent(RegistrationActivity.this, UserAgreementActivity.class);
				startActivity(intent);

				finish();
			}
		});
	}

	/**
	 * Parses dates in the form "yyyy-MM-dd HH:mm:ss z" while reading UserInfo, then stores its
	 * card code and role in the login preferences.
	 */
	public static void parseAndProcessLoginTestResponse(Context context, RESTResponse response) {
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss z").create();

		UserInfo userInfo = gson.fromJson(response.getEntityContent(), UserInfo.class);
		LoginHelper.setLoginPrefValues(context, userInfo.getCardcode(), userInfo.getRole());
	}
}
