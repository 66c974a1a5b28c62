package com.zalvovan;

import android.net.Uri;

/** App-level hooks: a reward granted by a view or deep link, and deep links the SDK does not own. */
public class AppEvents {
    public interface RewardListener {
        void onRewarded();
    }

    public interface DeepLinkListener {
        void onDeepLink(Uri uri);
    }

    /**
     * Only one listener of each kind is kept. Setting another replaces it, and setting null clears
     * it.
     */
    private static RewardListener rewardListener;
    private static DeepLinkListener deepLinkListener;

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public static void setDeepLinkListener(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /**
     * With no listener set, the reward is dropped.
     */
    public static void onRewarded() {
        if (rewardListener != null) rewardListener.onRewarded();
    }

    /**
     * With no listener set, the link is dropped.
     */
    public static void onDeepLink(Uri uri) {
        if (deepLinkListener != null) deepLinkListener.onDeepLink(uri);
    }
}
