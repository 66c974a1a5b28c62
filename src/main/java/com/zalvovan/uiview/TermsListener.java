package com.zalvovan.uiview;

import java.util.Map;

/** Hears the terms of service: closed with code 0 (agreed) or 2 (disagreed) and each term's consent. */
public interface TermsListener {
    void onOpened();

    void onFailed(int code, String message, Object cause);

    /**
     * The agreements map each term to its consent. It is empty when the page sent no map.
     */
    void onClosed(int code, String message, Map<String, Boolean> agreements);
}
