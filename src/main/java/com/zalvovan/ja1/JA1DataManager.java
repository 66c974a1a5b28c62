/*
 * Stores a single version string in a private preferences file, which is opened on first use and
 * kept in a static field for all later calls.
 */
package com.zalvovan.ja1;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class JA1DataManager {
    static final String TAG = JA1DataManager.class.getSimpleName();
    public static final String SETTING_FILENAME = "ZalvovanS.JA1";
    public static final String KEY_VERSION = "ZalvovanS.JA1Version";

    private static SharedPreferences preferences = null;

    /**
     * This must run before any use of preferences. Only the first context that reaches here is
     * used to open the file.
     */
    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // An empty or null version deletes the key, so a later getVersion reports "1.0.0" again.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.apply();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_VERSION, "1.0.0");
    }
}
