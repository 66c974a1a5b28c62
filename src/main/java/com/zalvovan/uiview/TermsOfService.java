/*
 * Opens the terms page in the SDK web view, turns the page's closing answer into a map of term to
 * consent, posts that map to the server and then hands it to the listener. A single term's stored
 * status is read back with a GET to termsStatusUrl. setInitialPushAllow turns a game-news consent
 * into the push kit's stored allow flag. Each server URL comes from the session's constants: a
 * missing termsUrl fails the page, a missing termsAgreeUrl skips the save and a missing
 * termsStatusUrl is reported to the listener.
 */
package com.zalvovan.uiview;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.impl.PushNotificationDataManager;
import com.zalvovan.uiview.contents.Contents;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The terms of service page (the server's "termsUrl"): the player's answers come back when it
 * closes, are kept by the server ("termsAgreeUrl") and read back one term at a time.
 */
public class TermsOfService {
    private static final String TAG = "TermsOfService";

    public interface GetSingleTermsStatusListener {
        /** status: 1 agreed, 0 disagreed, 2 not answered. */
        void onGetSingleTermsStatus(int resultCode, String errorMessage, String term, int status);
    }

    private static class TermsContents extends Contents {
        private static final Global GLOBAL = new SimpleGlobal(1, "termsofservice");
        private final String term;

        TermsContents(String term) {
            this.term = term;
        }

        @Override
        public Global getGlobal() {
            return GLOBAL;
        }

        @Override
        public URLResult onLoadUrl(Context context) {
            String deviceKey = SessionImpl.getInstance().getDeviceKey();
            // The device key is always sent, and a given term is added as a second parameter, e.g.
            // term "privacy" gives termsUrl + "?deviceKey=<key>&term=privacy".
            return urlOf("termsUrl", "?deviceKey=" + deviceKey + (term == null ? "" : "&term=" + term));
        }
    }

    public static void show(TermsListener listener) {
        show(null, listener);
    }

    public static void show(String term, final TermsListener listener) {
        Log.APICalled("void TermsOfService.show()", term);
        // OPENED and FAILED go straight to the listener; REWARDED and any other state are ignored.
        WebView.contents(new TermsContents(term)).listener((state, result) -> {
            switch (state) {
                case OPENED:
                    listener.onOpened();
                    break;
                case FAILED:
                    listener.onFailed(result.getResultCode(), result.getMessage(), null);
                    break;
                case CLOSED:
                    Map<String, Boolean> agreements = new HashMap<>();
                    // The answer is used only when it is a Map. Each key becomes a string, and
                    // each value is true only if its text is "true" ignoring case, so {privacy=1}
                    // becomes {privacy=false}. Any other answer gives an empty map.
                    if (result.getData() instanceof Map) {
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) result.getData()).entrySet()) {
                            agreements.put(String.valueOf(entry.getKey()), Boolean.parseBoolean(String.valueOf(entry.getValue())));
                        }
                    }
                    // The save starts before the listener is called, but the POST runs
                    // asynchronously and may still be in flight when onClosed runs.
                    saveAgreements(agreements);
                    listener.onClosed(result.getResultCode(), result.getMessage(), agreements);
                    break;
                default:
                    break;
            }
        }).show();
    }

    private static void saveAgreements(Map<String, Boolean> agreements) {
        String url = SessionImpl.getInstance().getUrl("termsAgreeUrl");
        // Nothing is posted without the termsAgreeUrl constant, or when no term was answered.
        if (url == null || agreements.isEmpty()) return;
        JSONObject body = new JSONObject();
        try {
            body.put("deviceKey", SessionImpl.getInstance().getDeviceKey());
            body.put("agreements", new JSONObject(agreements));
        } catch (JSONException e) {
            // A JSON failure drops the save quietly; the listener still gets its agreements.
            return;
        }
        // The response is only logged and does not reach the caller.
        new HttpAsyncTask(url, "POST").execute(body, (result, response) -> Log.d(TAG, "agreements saved: " + result));
    }

    public static void getSingleTermsStatus(final String term, final GetSingleTermsStatusListener listener) {
        String url = SessionImpl.getInstance().getUrl("termsStatusUrl");
        if (url == null) {
            // Without the constant, the listener is called at once on the caller's thread, with
            // status 2 for the term.
            listener.onGetSingleTermsStatus(65538, "termsStatusUrl is missing", term, 2);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("deviceKey", SessionImpl.getInstance().getDeviceKey());
        params.put("term", term);
        new HttpAsyncTask(url, "GET").execute(params, (result, response) -> {
            if (!result.isSuccess()) {
                // A failed request passes on the request's own code and message, again with status
                // 2.
                listener.onGetSingleTermsStatus(result.getCode(), result.getMessage(), term, 2);
                return;
            }
            try {
                // Success is code 0 with the response's integer "status"; a body that is not JSON
                // or has no status falls to the catch below.
                listener.onGetSingleTermsStatus(0, null, term, new JSONObject(response).getInt("status"));
            } catch (JSONException e) {
                listener.onGetSingleTermsStatus(196613, e.getMessage(), term, 2);
            }
        });
    }

    /**
     * The game-news consent given with the terms becomes the push kit's game-push allow flag, which
     * the sign-in's push registration sends (generateAllowCode is internal to the Kotlin module).
     */
    public static void setInitialPushAllow(Boolean allow, Object activity, Object listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Nothing is saved without an application context or when allow is null. Only the middle,
        // game, slot of AllowTypes follows allow; the other two stay NONE.
        if (context == null || allow == null) return;
        PushNotification.AllowTypes game = new PushNotification.AllowTypes(PushNotification.AllowType.NONE,
                allow ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF, PushNotification.AllowType.NONE);
        new PushNotificationDataManager(context).savePushAllowFlag(PushNotification.INSTANCE.generateAllowCode$lin2ws(context, "", game));
    }
}
