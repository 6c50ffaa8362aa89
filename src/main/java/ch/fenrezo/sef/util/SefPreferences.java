/*
 * Reads and writes the app's settings in one private SharedPreferences file, with a getter and
 * setter per value type. Every write opens an editor and calls commit, so the value is stored
 * before the call returns. Sets of strings are kept as one comma-joined string, and beacon lists
 * as a string produced by ObjectSerializer. An instance holds nothing but the preferences handle,
 * so creating a new one per call, as the helpers do, sees the same stored values.
 */
package ch.fenrezo.sef.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import ch.fenrezo.sef.model.IBeacon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for accessing shared preferences of the SEF App.
 */
public class SefPreferences {

    private static final String TAG = "SefPreferences";

    /**
     * Joins set elements on write and splits them on read; an element containing a comma would
     * come back as two elements.
     */
    private static final String STRING_LIST_SEPARATOR = ",";

    /**
     * Every instance opens this same file, so a value written through one instance is read by all
     * others.
     */
    private static final String PREFS_NAME = "SefPrefs";

    // --- Key Values ---

    public static final String KEY_LOGIN_EMAIL = "LoginEmail";
    public static final String KEY_LOGIN_PASSWORD = "LoginPassword";
    public static final String KEY_LOGIN_CARDCODE = "LoginCardcode";
    public static final String KEY_LOGIN_ROLE = "LoginRole";

    public static final String KEY_PARTICIPANT_FILTER_INDUSTRY = "ParticipantFilterIndustry";
    public static final String KEY_PARTICIPANT_FILTER_SIZE = "ParticipantFilterSize";
    public static final String KEY_PARTICIPANT_FILTER_TURNOVER = "ParticipantFilterTurnover";
    public static final String KEY_PARTICIPANT_FILTER_EXPORT = "ParticipantFilterExport";
    public static final String KEY_PARTICIPANT_FAVORITES = "ParticipantFavorites";

    public static final String KEY_CACHE_FILTER = "CacheFilter";

    public static final String KEY_GCM_ALLOWED = "GcmAllowed";

    public static final String KEY_BEACONS_ALLOWED = "BeaconsAllowed";

    public static final String KEY_FIRST_TIME_LOADED = "FirstTimeLoaded";

    public static final String KEY_BEACON_LIST = "beaconList";

    private SharedPreferences prefs;

    // --- Constructor ----------------------------------------------------------------------------

    public SefPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // --- Getter/Setter --------------------------------------------------------------------------

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void removeValue(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key) {
        // Returns 0 when no value is stored; the cardcode check relies on this, treating only
        // values above 0 as signed in.
        return prefs.getLong(key, 0);
    }

    public void putBoolean (String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean (String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolean (String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public Set<String> getStringList(String key) {
        String stringList = prefs.getString(key, null);
        if(stringList != null) {
            // Builds a new HashSet, so order is lost and duplicates collapse; callers may change
            // the returned set without touching storage until they pass it to putStringList.
            return new HashSet<String>(Arrays.asList(stringList.split(STRING_LIST_SEPARATOR)));
        } else {
            // An absent key gives an empty, modifiable set rather than null.
            return new HashSet<String>();
        }
    }

    public void putStringList(String key, Set<String> stringList) {
        // An empty set removes the key instead of storing an empty string, which getStringList
        // would otherwise split into a set holding one empty element.
        if(stringList.isEmpty()) {
            removeValue(key);
        } else {
            String joinedStringList = TextUtils.join(STRING_LIST_SEPARATOR, stringList);
            putString(key, joinedStringList);
        }
    }

    public void putBeaconList(ArrayList<IBeacon> newBeacon) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString(KEY_BEACON_LIST, ObjectSerializer.serialize(newBeacon));
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        // Runs even when serialization failed; the editor then holds no change, so the previously
        // stored list stays as it was.
        editor.commit();
    }

    public List<IBeacon> getBeaconList(){
        List<IBeacon> savedBeaconList = null;
        try {
            // The stored string is deserialized and cast unchecked to a List of IBeacon; on
            // IOException the error is logged and null is returned.
            savedBeaconList = (List<IBeacon>) ObjectSerializer.deserialize(prefs.getString(KEY_BEACON_LIST, null));
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return savedBeaconList;
    }
}
