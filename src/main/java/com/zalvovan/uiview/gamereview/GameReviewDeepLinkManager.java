package com.zalvovan.uiview.gamereview;

import android.net.Uri;

import com.zalvovan.uiview.v2.promotion.PromotionDeepLinkManager;

/** The review's deep links: the promotion's, closing as "review". */
public class GameReviewDeepLinkManager extends PromotionDeepLinkManager {
    public static Uri appendClose(String url) {
        // Keeps the URL's own query and adds close=gamereview after it.
        return Uri.parse(url).buildUpon().appendQueryParameter("close", "gamereview").build();
    }
}
