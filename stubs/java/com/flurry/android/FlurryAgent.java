package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, which is not served in the version the app calls
 * (onStartSession with an API key). It records sessions and events in the log under the tag
 * "FlurryAgent" instead of sending them to the analytics service.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void setReportLocation(boolean reportLocation) {
        Log.i(TAG, "report location: " + reportLocation);
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }
}
