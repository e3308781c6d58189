/*
 * Pulls the "message" string out of a JSON error body. The whole body is returned unchanged when
 * it isn't valid JSON or lacks that field.
 */
package com.bravivio.androidsdk.networking.utilities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JGGHttpUtilities {

    public static String getMessageFromErrorBody(String body) {
        String message = body;
        try {
            JSONObject jsonObject = new JSONObject(body);
            message = jsonObject.getString("message");
        } catch (JSONException e) {
            Log.d("JGGHttpUtilities", e.getMessage());
        }

        return message;
    }
}
