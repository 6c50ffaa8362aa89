/*
 * Forwards the app's log calls to android.util.Log at info, warn or error level.
 */
package ch.fenrezo.sef.util;

import android.util.Log;

/**
 * Logging of the app, on top of android.util.Log.
 */
public class SefLog {

	public static void info(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" instead of passing null to Log.
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
