package com.zalvovan.uiview.internal.template;

import android.app.Activity;

import com.zalvovan.uiview.WebViewResult;

/** What a web view's parts may ask of the web view that holds them. */
public abstract class BaseWebViewController {
    /**
     * The Activity hosting the web view; WebViewController returns the one it was built with.
     */
    public abstract Activity getActivity();

    /** Closes the web view with this result. */
    public abstract void close(WebViewResult result);

    /** The page granted a reward. */
    public abstract void reward();
}
