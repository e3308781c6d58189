/*
 * Stores the ball's flags in one private SharedPreferences file. The type of the value passed to
 * put, or of the default passed to get, decides how a key is written and read.
 */
package com.bravivio.androidsdk.floatballwidget.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The float ball's flags, in one SharedPreferences file: booleans, or else strings, as the value
 * or the default given is.
 */
public class SPUtils {
    private static final String FILE_NAME = "jggsdk_float_ball";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Only Booleans keep their type; everything else goes through String.valueOf, so 3 is
        // stored as "3" and null as "null".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background, but reads in the same process see the new value
        // at once.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = preferences(context);
        // The default's type chooses the getter. A default that is neither Boolean nor String
        // fails the cast, and a key stored with a different type makes SharedPreferences throw
        // ClassCastException.
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    public static void clear(Context context) {
        // Clears only this file's flags; the session lives in its own file.
        preferences(context).edit().clear().apply();
    }
}
