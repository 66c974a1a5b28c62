/*
 * Stand-in for ironSource's mediation SDK (an ad service): after init a rewarded video is always
 * available; showing one plays it through (opened, started, ended, rewarded, closed) for the
 * listener. No ad is fetched.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    private static RewardedVideoListener listener;
    private static boolean initialized;

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        initialized = true;
        if (listener != null) listener.onRewardedVideoAvailabilityChanged(true);
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static boolean isRewardedVideoAvailable() {
        return initialized;
    }

    public static void showRewardedVideo(String placementName) {
        if (listener == null) return;
        Placement placement = new Placement(placementName == null ? "DefaultRewardedVideo" : placementName, "coin", 10);
        // These run at once on the caller's thread, before showRewardedVideo returns; ironSource
        // delivers them later.
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        listener.onRewardedVideoAdEnded();
        listener.onRewardedVideoAdRewarded(placement);
        listener.onRewardedVideoAdClosed();
    }
}
