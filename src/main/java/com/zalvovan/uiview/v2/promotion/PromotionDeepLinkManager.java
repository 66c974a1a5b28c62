/*
 * Builds Android Uri values for promotion deep links and opens them. Every link these builders
 * create uses the scheme from getScheme, which is "nm" followed by the configured game code, and
 * each builder logs its result before returning it. startDeepLink sends links with that scheme
 * back into the app through ActivityManager and hands all others to the system.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

public class PromotionDeepLinkManager {

    private static final String TAG = PromotionDeepLinkManager.class.getName();

    /**
     * For game code "abc" this yields scheme "nmabc", host "app.event.manager", path "/purchase"
     * and the query resultCode=0.
     */
    public static Uri getRewardedUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * popupKey is written twice, as popupKey and as serviceKey; targetingToken is the only
     * optional parameter and is left out when it is null or empty.
     */
    public static Uri getPurchaseUri(String trackingId, String productCode, int popupKey, String targetingToken) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("iap");
        builder.path("purchase");
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("popupKey", String.valueOf(popupKey));
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("type", "PR");
        builder.appendQueryParameter("purchaseResult", "promotion");
        builder.appendQueryParameter("serviceType", "PROMOTION");
        builder.appendQueryParameter("serviceKey", String.valueOf(popupKey));
        if (!TextUtils.isEmpty(targetingToken)) {
            builder.appendQueryParameter("targetingToken", targetingToken);
        }
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * The item code becomes the host, so getCallbackUri and getCloseUri differ only in their path,
     * "/callback" versus "/close".
     */
    public static Uri getCallbackUri(String itemCode) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority(itemCode);
        builder.path("callback");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri getCloseUri(String itemCode) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority(itemCode);
        builder.path("close");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Keeps the parsed url's existing path and query and appends close=promotion at the end.
     */
    public static Uri appendClose(String url) {
        Uri source = Uri.parse(url);
        Uri.Builder builder = source.buildUpon();
        builder.appendQueryParameter("close", "promotion");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Appends callback with the item code as its value to the parsed url's query, keeping the
     * url's other parts.
     */
    public static Uri appendCallback(String url, String itemCode) {
        Uri source = Uri.parse(url);
        Uri.Builder builder = source.buildUpon();
        builder.appendQueryParameter("callback", itemCode);
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static void startDeepLink(Uri uri) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The application context from ActivityManager is not an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        // Links with the game's own scheme are handled in-app
        if (getScheme().equals(uri.getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            try {
                // When no installed app handles the link, the exception is printed and the call
                // returns quietly.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the game code on every call, so the scheme follows the current configuration.
     */
    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }
}
