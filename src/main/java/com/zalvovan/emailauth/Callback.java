package com.zalvovan.emailauth;

/** Hears an email-auth action's Response. */
public interface Callback {
    /**
     * Receives the Response to the Request this callback was set on.
     */
    void onReceived(Response response);
}
