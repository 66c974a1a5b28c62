package com.zalvovan.uiview.customersupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/** The pages' "not today" dates by URL, and the version last reported. */
public class CustomerSupportDataManager {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ZalvovanS.CustomerSupport", Context.MODE_PRIVATE);
    }

    public static String getVersion(Context context) {
        return preferences(context).getString("ZalvovanS.CustomerSupportVersion", "");
    }

    public static void setVersion(Context context, String version) {
        preferences(context).edit().putString("ZalvovanS.CustomerSupportVersion", version).apply();
    }

    /** The date ("yyyyMMdd") the page at this URL was put off to, or "". */
    public static String loadTransactions(Context context, String url) {
        // A null or empty URL gives "" without a lookup; otherwise the URL itself is the
        // preference key.
        return TextUtils.isEmpty(url) ? "" : preferences(context).getString(url, "");
    }

    /** Keeps {"date", "url"}: the page is not shown again that day. */
    public static void saveTransaction(Context context, JSONObject doNotShowToday) {
        // The URL is the key and the date the value; a missing "url" or "date" is stored as "",
        // since optString gives "" for an absent name.
        preferences(context).edit().putString(doNotShowToday.optString("url"), doNotShowToday.optString("date")).apply();
    }

    public static String getCommonWebViewVersion(Context context) {
        // Reads the common web view's own preferences file, not this class's; nothing here writes
        // it.
        return context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE).getString("ZalvovanS.CommonWebViewVersion", "");
    }
}
