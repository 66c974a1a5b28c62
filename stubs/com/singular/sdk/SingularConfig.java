/* Stand-in for Singular's SingularConfig (see Singular). */
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    Intent linkIntent;
    SingularLinkHandler linkHandler;

    /**
     * The key and secret are dropped here; Singular's config keeps them.
     */
    public SingularConfig(String apiKey, String secret) {
    }

    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        linkIntent = intent;
        linkHandler = handler;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        return this;
    }

    public SingularConfig withLogLevel(int level) {
        return this;
    }
}
