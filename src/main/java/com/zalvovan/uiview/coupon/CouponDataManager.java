package com.zalvovan.uiview.coupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** The coupon page's "not today" dates by URL, and the version last reported. */
public class CouponDataManager {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ZalvovanS.Coupon", Context.MODE_PRIVATE);
    }

    /** The date ("yyyyMMdd") the page at this URL was put off to, or "". */
    public static String loadTransactions(Context context, String url) {
        // A null or empty URL gives "" without a read. A stored "" also means no date was set.
        return TextUtils.isEmpty(url) ? "" : preferences(context).getString(url, "");
    }

    public static String getVersion(Context context) {
        return preferences(context).getString("ZalvovanS.CouponVersion", "");
    }

    public static void setVersion(Context context, String version) {
        // apply() writes to disk in the background, but a read right after still sees the new
        // value.
        preferences(context).edit().putString("ZalvovanS.CouponVersion", version).apply();
    }
}
