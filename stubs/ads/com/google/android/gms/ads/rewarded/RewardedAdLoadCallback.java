/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members that the
 * SDK calls. Not the real ad service.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
