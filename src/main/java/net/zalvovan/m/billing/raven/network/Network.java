/*
 * Sends each billing server call as a POST to the session's "iapUrl" base plus a fixed path. The
 * game token goes in a header, and the JSON body holds the game code and player id, extended per
 * call. Every reply reaches the caller's NetworkCallback. If building the body throws a
 * JSONException, the callback gets error -1 and the exception message at once, on the calling
 * thread, and nothing is sent.
 */
package net.zalvovan.m.billing.raven.network;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.network.callback.NetworkCallback;
import net.zalvovan.m.billing.raven.network.request.BillingServerRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The billing server (session constant "iapUrl"): PreVerify, the player's remaining transactions, consume, SKUs. */
public class Network {
    private static String url(String path) {
        // The base is read fresh on each call, so a changed session URL applies to the next
        // request.
        return SessionImpl.getInstance().getUrl("iapUrl") + path;
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        // Builds a new map on each call, holding only the current game token.
        headers.put("gameToken", SessionImpl.getInstance().getGameToken());
        return headers;
    }

    private static JSONObject body() throws JSONException {
        // Builds a new object each call, so the per-call fields put onto it never reach another
        // request.
        return new JSONObject().put("gameCode", ConfigurationImpl.getInstance().getGameCode())
                .put("playerId", SessionImpl.getInstance().getPlayerID());
    }

    private static void send(String path, String method, JSONObject body, NetworkCallback callback) {
        new BillingServerRequest(url(path), method, headers(), body, callback).send();
    }

    /** Asks whether these receipts may be granted; the answer's results[] holds one verdict each. */
    public void sendPreVerify(JSONArray purchases, NetworkCallback callback) {
        try {
            // The receipts array is added as is under "purchases", next to the game code and
            // player id.
            send("/preVerify", "POST", body().put("purchases", purchases), callback);
        } catch (JSONException e) {
            callback.onCompleted(-1, e.getMessage(), null);
        }
    }

    public void getRemainTransactions(NetworkCallback callback) {
        try {
            send("/remain", "POST", body(), callback);
        } catch (JSONException e) {
            callback.onCompleted(-1, e.getMessage(), null);
        }
    }

    public void consume(JSONArray transactionIds, NetworkCallback callback) {
        try {
            // Transaction ids go under "transactionIds"; the reply is passed on to the callback
            // without being inspected here.
            send("/consume", "POST", body().put("transactionIds", transactionIds), callback);
        } catch (JSONException e) {
            callback.onCompleted(-1, e.getMessage(), null);
        }
    }

    public void getUserSubscriptions(NetworkCallback callback) {
        try {
            send("/subscriptions", "POST", body(), callback);
        } catch (JSONException e) {
            callback.onCompleted(-1, e.getMessage(), null);
        }
    }

    /** The billing server's anti-fraud verdict on the player. */
    public void checkFraud(NetworkCallback callback) {
        try {
            send("/fraud", "POST", body(), callback);
        } catch (JSONException e) {
            callback.onCompleted(-1, e.getMessage(), null);
        }
    }

    public void getSkuList(String itemType, NetworkCallback callback) {
        try {
            // itemType is put as given; a null value removes the key from the body rather than
            // sending null.
            send("/skus", "POST", body().put("itemType", itemType), callback);
        } catch (JSONException e) {
            callback.onCompleted(-1, e.getMessage(), null);
        }
    }
}
