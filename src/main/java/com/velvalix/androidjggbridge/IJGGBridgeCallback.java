/*
 * Receives JSON text from JGGBridge: a success payload or serialized error.
 */
package com.velvalix.androidjggbridge;

public interface IJGGBridgeCallback {
    void onSuccess(String result);

    void onFailure(String error);
}
