package com.zalvovan.emailauth;

import java.util.Map;
import java.util.Set;

/**
 * The email channel's first-version name: its calls go to EmailAuthV2Impl, which serves the
 * first version's actions too.
 */
public class EmailAuthImpl {
    private static final EmailAuthImpl instance = new EmailAuthImpl();

    public static EmailAuthImpl getInstance() {
        return instance;
    }

    public int execute(Request request) {
        // Returns whatever EmailAuthV2Impl returns; this class keeps no state of its own.
        return EmailAuthV2Impl.getInstance().execute(request);
    }

    public EmailAuthToken getToken() {
        // There is one token, shared with EmailAuthV2Impl.
        return EmailAuthV2Impl.getInstance().getToken();
    }

    public Map<String, Object> getValues(Set<String> keys) {
        return EmailAuthV2Impl.getInstance().getValues(keys);
    }
}
