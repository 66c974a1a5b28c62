/*
 * Keeps the review's state in the "ZalvovanS.GameReview" preferences: the last reported version,
 * plus a status and a count per player pin id and review data version. It also reads the common
 * web view's version from that view's own preferences.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;

/** The review's state per player (pin id) and review data version, and the version last reported. */
public class GameReviewDataManager {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ZalvovanS.GameReview", Context.MODE_PRIVATE);
    }

    public static String getVersion(Context context) {
        return preferences(context).getString("version", "");
    }

    public static void setVersion(Context context, String version) {
        preferences(context).edit().putString("version", version).apply();
    }

    /**
     * Keys join pin id and version, e.g. pin "a1" and version 7 give "status_a1_7"; a new version
     * starts from unset keys, so status and count read 0 again.
     */
    public static int loadReviewStatus(Context context, String pinId, long version) {
        return preferences(context).getInt("status_" + pinId + "_" + version, 0);
    }

    public static void saveReviewStatus(Context context, String pinId, long version, int status) {
        preferences(context).edit().putInt("status_" + pinId + "_" + version, status).apply();
    }

    public static int loadReviewCount(Context context, String pinId, long version) {
        return preferences(context).getInt("count_" + pinId + "_" + version, 0);
    }

    public static void saveReviewCount(Context context, String pinId, long version, int count) {
        preferences(context).edit().putInt("count_" + pinId + "_" + version, count).apply();
    }

    /**
     * The same file and key that CustomerSupportDataManager reads.
     */
    public static String getCommonWebViewVersion(Context context) {
        return context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE).getString("ZalvovanS.CommonWebViewVersion", "");
    }
}
