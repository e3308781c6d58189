/*
 * HTTP status and message, which callbacks receive as JSON like
 * {"statusCode":401,"message":"..."}.
 */
package com.bravivio.androidsdk.networking.results;

import com.bravivio.androidsdk.dataclasses.DebugData;

public class JGGError extends DebugData {
    public int statusCode;
    public String message;

    public JGGError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }
}
