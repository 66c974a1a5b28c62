package com.zalvovan.emailauth;

import java.util.HashMap;
import java.util.Map;

/** One email-auth action (EmailAuth.AUTHENTICATE, ...), its parameters, and where its Response goes. */
public class Request {
    public int action;
    public Callback callback;
    /**
     * Starts as an empty map, so parameters can be put in directly.
     */
    public Map<String, Object> params = new HashMap<>();

    public Request() {
    }
}
