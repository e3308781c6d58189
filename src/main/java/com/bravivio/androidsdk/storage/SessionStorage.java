/*
 * Keeps the signed-in session as one Gson JSON string under a single key in its own private
 * SharedPreferences file.
 */
package com.bravivio.androidsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravivio.androidsdk.dataclasses.Session;
import com.google.gson.Gson;

/**
 * The signed-in session, kept in the app's SharedPreferences.
 */
public class SessionStorage {
    private static final String PREFERENCES = "jggsdk_session";
    private static final String KEY_SESSION = "session";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static Session getSession(Context context) {
        String json = preferences(context).getString(KEY_SESSION, null);
        // A missing key gives null without calling Gson; otherwise the JSON is read back into a
        // Session.
        return json == null ? null : new Gson().fromJson(json, Session.class);
    }

    public static void putSession(Session session, Context context) {
        // By default Gson leaves out null fields, so a session with no token is stored as "{}" and
        // read back with a null accessToken.
        preferences(context).edit().putString(KEY_SESSION, new Gson().toJson(session)).apply();
    }

    public static void deleteSession(Context context) {
        // Removes only the session key; apply lets the disk write finish in the background.
        preferences(context).edit().remove(KEY_SESSION).apply();
    }
}
