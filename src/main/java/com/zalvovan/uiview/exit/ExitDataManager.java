/*
 * Keeps the exit plug-in's last reported version in the "ZalvovanS.Exit" preferences under the key
 * "version"; reading before any write gives "".
 */
package com.zalvovan.uiview.exit;

import android.content.Context;

/** The exit plug-in's version last reported, across launches. */
public class ExitDataManager {
    private static final String PREFERENCES = "ZalvovanS.Exit";

    public static String getVersion(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("version", "");
    }

    public static void setVersion(Context context, String version) {
        // apply() saves in the background, so the call returns before the write reaches disk.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("version", version).apply();
    }
}
