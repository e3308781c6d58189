/*
 * Signed-in session; the access token is its only field.
 */
package com.bravivio.androidsdk.dataclasses;

public class Session {
    public String accessToken;
}
