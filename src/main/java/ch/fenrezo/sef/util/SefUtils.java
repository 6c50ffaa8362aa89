/*
 * Shows alert dialogs with localized titles and messages, and turns resource ids into URIs. The
 * showPopup overloads delegate downward: a message id alone gets the error title, and a title plus
 * message id is resolved to text before the dialog is built. The callback variants report both the
 * OK button and cancelling (back key or touch outside) through OnDismissCallback, and
 * showPopupAndFinish uses this to close an activity once the user leaves the dialog.
 */
package ch.fenrezo.sef.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import ch.fenrezo.sef.R;

import java.io.File;

/**
 * Util class for SEF.
 *
 * This file contains a class and various methods to ease up the development experience within the SEF project.
 */
public class SefUtils {

	// --- Constant -------------------------------------------------------------------------------

	private final static String ANDROID_RESOURCE = "android.resource://";
	private final static String FORESLASH = "/";

	// --- Callbacks ------------------------------------------------------------------------------

	/**
	 * This interface encapsulates the callback to get triggered as soon as the created popup is dismissed.
	 */
	public interface OnDismissCallback{
		/**
		 * Called when the user leaves the dialog by one of the exits wired up in the showPopup
		 * overloads below.
		 */
		public void dismissed();
	}

	// --- Business Logic - Alert Dialog ----------------------------------------------------------

	public static void showPopup(final Context context, final int messageId){

		// Falls back to the generic error title.
		showPopup(context, R.string.error_title, messageId);
	}

	public static void showPopup(final Context context, final int titleId, final int messageId){

		// Resolves the message id through the context so the String overload can build the dialog.
		showPopup(context, titleId, context.getString(messageId));
	}

	public static void showPopup(final Context context, final int titleId, final String message){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId).setMessage(message);
		// A null listener means the button only closes the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	public static void showPopup(final Context context,
								 final int titleId,
								 final int messageId,
								 final OnDismissCallback callback){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId).setMessage(messageId);
		builder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {

					// The callback must not be null; it runs both on OK and on cancel below, so
					// every exit runs the same code.
					callback.dismissed();
				}
			});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				callback.dismissed();
			}
		});
		builder.create().show();
	}

	public static void showPopup(final Context context,
								 final int titleId,
								 final int messageId,
								 final OnDismissCallback callbackOk,
								 final OnDismissCallback callbackCancel){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId).setMessage(messageId);
		builder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {

					callbackOk.dismissed();
				}
			});
		// The Cancel button and cancelling by back key or outside touch both call callbackCancel,
		// so it handles every exit except OK.
		builder.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int which) {

					callbackCancel.dismissed();
				}
			});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				callbackCancel.dismissed();
			}
		});
		builder.create().show();
	}

	public static void showPopupAndFinish(final Activity activity, int messageId){
		showPopupAndFinish(activity, R.string.error_title, messageId);

	}

	public static void showPopupAndFinish(final Activity activity, int titleId, int messageId){
		showPopup(activity, titleId, messageId, new OnDismissCallback() {
			@Override
			public void dismissed() {
				// Runs on OK and on cancel alike, so the activity closes however the user leaves
				// the dialog.
				activity.finish();
			}
		});
	}

	public static Uri resIdToUri (Context context, int resID) {
		return Uri.parse(ANDROID_RESOURCE + context.getPackageName() + FORESLASH + resID);
	}

	public static boolean doesFileExist (Uri uri) {
		// Only the URI's path is used, looked up on the local file system; its scheme and
		// authority are ignored.
		File file = new File(uri.getPath());
		return file.exists();
	}
}
