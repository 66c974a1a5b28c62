package com.zalvovan.uiview;

/** Hears the game review open, close, reward and fail. */
public interface GameReviewEventListener {
    /**
     * The state alone names the event; no result or data comes with it.
     */
    void onEvent(GameReviewState state);
}
