/*
 * Describes the review's opinion page to the web view: its fixed global entry, a title bar set by
 * the caller's flag, and the URL it loads.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;

import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.contents.Contents;

/** The review's opinion page; it closes with result 1 once the opinion is sent. */
public class OpinionContents extends Contents {
    private static final Global GLOBAL = new SimpleGlobal(3, "opinion");
    private final String url;
    private final boolean useDetailTitleBar;

    public OpinionContents(String url, boolean useDetailTitleBar) {
        this.url = url;
        this.useDetailTitleBar = useDetailTitleBar;
    }

    @Override
    public Global getGlobal() {
        return GLOBAL;
    }

    @Override
    public WebViewConfig getForcedConfig() {
        return new WebViewConfig().useTitleBar(useDetailTitleBar);
    }

    @Override
    public URLResult onLoadUrl(Context context) {
        // A null result means no failure, so WebViewController goes on to load the URL.
        return new URLResult(url, null);
    }
}
