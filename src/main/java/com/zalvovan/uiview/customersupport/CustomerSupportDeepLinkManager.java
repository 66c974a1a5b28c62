/*
 * Builds the support pages' links on top of the promotion links' scheme.
 */
package com.zalvovan.uiview.customersupport;

import android.net.Uri;

import com.zalvovan.uiview.v2.promotion.PromotionDeepLinkManager;

/** The pages' deep links: the promotion's, closing as "customersupport", buying for the consult service. */
public class CustomerSupportDeepLinkManager extends PromotionDeepLinkManager {
    public static Uri getPurchaseUri(String trackingId, String productCode) {
        return new Uri.Builder().scheme(getScheme()).authority("iap").path("purchase")
                .appendQueryParameter("productCode", productCode)
                .appendQueryParameter("trackingId", trackingId)
                .appendQueryParameter("serviceType", "CONSULT").build();
    }

    /**
     * Keeps the URL's own query and adds close=customersupport after it.
     */
    public static Uri appendClose(String url) {
        return Uri.parse(url).buildUpon().appendQueryParameter("close", "customersupport").build();
    }
}
