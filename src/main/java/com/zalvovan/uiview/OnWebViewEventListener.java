package com.zalvovan.uiview;

/** Hears a web view open, close, fail and reward. */
public interface OnWebViewEventListener {
    /**
     * The result carries the code, the message and the page's answer, such as the terms
     * agreements.
     */
    void onEvent(WebViewState state, WebViewResult result);
}
