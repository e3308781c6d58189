/*
 * Request body holding only the readable device ID, set by the constructor.
 */
package com.bravivio.androidsdk.dataclasses;

public class KeepOnlineStatusRequest {
    public String readableDeviceId;

    public KeepOnlineStatusRequest(String readableDeviceId) {
        this.readableDeviceId = readableDeviceId;
    }
}
