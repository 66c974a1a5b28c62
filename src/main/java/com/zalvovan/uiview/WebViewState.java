package com.zalvovan.uiview;

/** What happened to a web view. */
public enum WebViewState {
    /**
     * The order differs from GameReviewState's, so map between them by name, not by ordinal.
     */
    OPENED, CLOSED, FAILED, REWARDED
}
