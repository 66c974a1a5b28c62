package com.zalvovan.uiview.internal.util;

/** The scheme of the links a page sends to its web view: SCHEME://nmwebview/close, .../reward. */
public class WebViewDeepLinkUtil {
    public static final String SCHEME = "zalvovan";
    public static final String HOST = "nmwebview";
}
