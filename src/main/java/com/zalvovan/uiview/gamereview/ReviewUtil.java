package com.zalvovan.uiview.gamereview;

import com.zalvovan.base.PlatformDetails;

/** The review server's address. */
public final class ReviewUtil {
    public static final ReviewUtil INSTANCE = new ReviewUtil();

    private ReviewUtil() {
    }

    public String getGatewayUrl() {
        return PlatformDetails.INSTANCE.getGatewayUrl();
    }

    /** Collapses the repeated slashes of a joined path, keeping the scheme's "//". */
    public String normalizeUrl(String url) {
        int start = url.indexOf("://") + 3;
        return url.substring(0, start) + url.substring(start).replaceAll("/{2,}", "/");
    }
}
