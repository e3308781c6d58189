/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members that the
 * SDK calls. Not the real ad service.
 */
package com.google.android.gms.ads.rewarded;

/** The reward that a viewer earned. */
public interface RewardItem {
}
