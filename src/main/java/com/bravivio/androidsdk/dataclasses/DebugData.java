package com.bravivio.androidsdk.dataclasses;

import com.google.gson.Gson;

/**
 * The one way the SDK's results and errors are turned into a log line.
 */
public abstract class DebugData {
    public String debugString() {
        return getClass().getSimpleName() + " " + new Gson().toJson(this);
    }
}
