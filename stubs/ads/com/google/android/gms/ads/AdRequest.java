/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members that the
 * SDK calls. Not the real ad service.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
