package ch.fenrezo.sef.util;

import android.content.Context;

/**
 * Helper class for Login.
 */
public class LoginHelper {

	// --- Constant -------------------------------------------------------------------------------

	private final static String TAG = "LoginHelper";

    public final static String STANDARD_USER_EMAIL		= "anyone@conference-host.example";
    public final static String STANDARD_USER_PASSWORD	= "anyone@conference-host.example";

	public final static String ROLE_CEO				= "CEO";
	public final static String ROLE_POWERPRENEUR	= "POWERPRENEUR";
	public final static String ROLE_PARTICIPANT		= "TEILNEHMER";
	public final static String ROLE_ANYONE			= "ANYONE";

	/**
	 * Returns the cardcode of the user
	 * @param context context
	 * @return cardcode
	 */
	public static long getCardcode(Context context){
		SefPreferences prefs = new SefPreferences(context);
		SefLog.info(TAG, "Cardcode is: " + prefs.getLong(SefPreferences.KEY_LOGIN_CARDCODE));
		return prefs.getLong(SefPreferences.KEY_LOGIN_CARDCODE);
	}

	/**
	 * Checks if the current user is a participant by checking for a stored cardcode.
	 * The cardcode is only available, if the user is signed in to the app.
	 * @param context the app context
	 * @return true, if user is a participant (not guest)
	 */
	public static boolean isParticipant(Context context){
		return getCardcode(context) > 0;
	}

	public static boolean isParticipant(Context context, String role){
		SefPreferences prefs = new SefPreferences(context);
		String localRole = prefs.getString(SefPreferences.KEY_LOGIN_ROLE);
		return role.equals(localRole);
	}

	/**
	 * Sets the local login preference values.
	 *
	 * @param context the app context
	 * @param email the email to store
	 * @param password the password to store
	 */
	public static void setLoginPrefValues(Context context, String email, String password) {
		SefPreferences prefs = new SefPreferences(context);
		prefs.putString(SefPreferences.KEY_LOGIN_EMAIL, email);
		prefs.putString(SefPreferences.KEY_LOGIN_PASSWORD, password);
	}

	/**
	 * Sets the local login preference values.
	 *
	 * @param context the app context
	 * @param cardCode the cardcode of the user (only available after sign in)
	 * @param role of the logged in user
	 */
	public static void setLoginPrefValues(Context context, long cardCode, String role) {
		SefPreferences prefs = new SefPreferences(context);
		prefs.putLong(SefPreferences.KEY_LOGIN_CARDCODE, cardCode);
		prefs.putString(SefPreferences.KEY_LOGIN_ROLE, role);
	}

	/**
	 * Clears the local login preference values.
	 *
	 * @param context the app context
	 */
	public static void clearLoginPrefValues(Context context) {
		SefPreferences prefs = new SefPreferences(context);
		prefs.removeValue(SefPreferences.KEY_LOGIN_EMAIL);
		prefs.removeValue(SefPreferences.KEY_LOGIN_PASSWORD);
		prefs.removeValue(SefPreferences.KEY_LOGIN_CARDCODE);
		prefs.removeValue(SefPreferences.KEY_LOGIN_ROLE);
		prefs.removeValue(SefPreferences.KEY_GCM_ALLOWED);
	}
}
