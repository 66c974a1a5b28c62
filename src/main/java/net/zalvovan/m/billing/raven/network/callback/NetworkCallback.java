package net.zalvovan.m.billing.raven.network.callback;

import org.json.JSONObject;

/** Hears a billing server call: its error code (0 is success), message and body. */
public interface NetworkCallback {
    /**
     * data may be null, as when the body could not be built (code -1).
     */
    void onCompleted(int errorCode, String errorMsg, JSONObject data);
}
