/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): only the members that the
 * SDK calls. Not the real ad service.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * A rewarded ad that loads at once and is watched to its end: each step is reported later on the
 * main looper. Setting closeBeforeReward makes the viewer close the ad before the reward; failToLoad
 * and failToShow make the load or the show fail instead.
 */
public class RewardedAd {
    public static boolean closeBeforeReward = false;
    public static boolean failToLoad = false;
    public static boolean failToShow = false;
    private static final int INTERNAL_ERROR = 0;
    private static final int NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded = false;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final boolean fails = failToLoad;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fails) {
                    callback.onRewardedAdFailedToLoad(NO_FILL);
                    return;
                }
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        loaded = false;
        final boolean rewarded = !closeBeforeReward;
        final boolean fails = failToShow;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fails) {
                    callback.onRewardedAdFailedToShow(INTERNAL_ERROR);
                    return;
                }
                callback.onRewardedAdOpened();
                if (rewarded) {
                    callback.onUserEarnedReward(new RewardItem() {
                    });
                }
                callback.onRewardedAdClosed();
            }
        });
    }
}
