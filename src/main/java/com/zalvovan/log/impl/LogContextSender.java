/*
 * Posts a game or platform log context as JSON {type, key, context} to the session's
 * "logContextUrl" and reports each outcome to one listener. Success returns the same key; failure
 * passes nothing. The two-context send makes two independent requests, game first, and their
 * answers may arrive in either order on the main thread. With no URL, or a body that won't build,
 * failure is reported at once on the caller's thread. With no listener set, outcomes are dropped.
 */
package com.zalvovan.log.impl;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a log context (the common log) under a key at the server's "logContextUrl", so that
 * reduced logs can name the key instead of carrying the context.
 */
public class LogContextSender {
    public interface OnSendListener {
        void onSuccessGame(String key);

        void onSuccessPlatform(String key);

        void onFailureGame();

        void onFailurePlatform();
    }

    private OnSendListener listener;

    public void setOnSendListener(OnSendListener listener) {
        this.listener = listener;
    }

    public void send(String gameKey, String platformKey, JSONObject gameContext, JSONObject platformContext) {
        // The game request is started first, but nothing waits for it before the platform one
        // starts.
        send(true, gameKey, gameContext);
        send(false, platformKey, platformContext);
    }

    public void send(final boolean isGame, final String key, JSONObject context) {
        String url = SessionImpl.getInstance().getUrl("logContextUrl");
        JSONObject body = new JSONObject();
        try {
            body.put("type", isGame ? "game" : "platform");
            body.put("key", key);
            body.put("context", context);
        } catch (JSONException e) {
            reply(isGame, null);
            return;
        }
        if (url == null) {
            reply(isGame, null);
            return;
        }
        // Only the HTTP outcome counts; the response text is ignored, and a failure gets no retry.
        new NetworkHelper<>(url, "POST", NetworkHelper.getCONVERTER_STRING()).execute(body, (result, response) -> {
            reply(isGame, result.isSuccess() ? key : null);
            return null;
        });
    }

    /**
     * A null key means failure; isGame picks which pair of callbacks hears.
     */
    private void reply(boolean isGame, String key) {
        if (listener == null) return;
        if (isGame) {
            if (key != null) listener.onSuccessGame(key);
            else listener.onFailureGame();
        } else if (key != null) {
            listener.onSuccessPlatform(key);
        } else {
            listener.onFailurePlatform();
        }
    }
}
