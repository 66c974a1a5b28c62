/*
 * Every logcat write here checks one volatile flag, which is on by default and flipped through
 * Configuration.setUseLog. The two API trace helpers write at info level under the ZalvovanAPI
 * tag, so they also go silent when logging is off.
 */
package com.zalvovan;

/**
 * The SDK's log: tagged logcat lines, written only while {@link Configuration#setUseLog} is on,
 * and the API trace lines ("API called" / "API callback").
 */
public class Log {
    private static final String API_TAG = "ZalvovanAPI";
    private static volatile boolean useLog = true;

    static void setUseLog(boolean use) {
        useLog = use;
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log.
        if (useLog) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (useLog) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (useLog) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (useLog) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (useLog) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void APICalled(String method, String params) {
        // A null or empty params adds nothing, so the line ends at the method name with no
        // trailing space.
        i(API_TAG, "[API called] " + method + (params == null || params.isEmpty() ? "" : " " + params));
    }

    public static void APICallback(String method, String result) {
        i(API_TAG, "[API callback] " + method + " " + result);
    }
}
