package com.zalvovan.uiview;

/** What happened to the game review. */
public enum GameReviewState {
    /**
     * The order differs from WebViewState's, so map between them by name, not by ordinal.
     */
    OPENED, CLOSED, REWARDED, FAILED
}
