/*
 * Persists email sign-in state in one private SharedPreferences file: version, expiry, email
 * address, access and refresh tokens, user key, and per-address recovery-email flags and times.
 * Every accessor is static, opens the file lazily through createPreference, and does nothing with
 * a null Context, in which case getters return null, 0 or false. Writes use apply(), so they
 * update memory at once and reach disk asynchronously. The common web view version is read from a
 * separate preferences file.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EmailAuthDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Auth";
    public static final String KEY_VERSION = "EmailAuth.VERSION";
    public static final String KEY_EXPIRES_IN = "EmailAuth.EXPIRES_IN";
    public static final String KEY_EMAIL_ADDRESS = "EmailAuth.EMAIL_ADDRESS";
    public static final String KEY_ACCESS_TOKEN = "EmailAuth.ACCESS_TOKEN";
    public static final String KEY_REFRESH_TOKEN = "EmailAuth.REFRESH_TOKEN";
    public static final String KEY_USER_KEY = "EmailAuth.USER_KEY";
    public static final String KEY_RECOVERY_EMAIL = "EmailAuth.RECOVERY_EMAIL";
    public static final String KEY_RECOVERY_EMAIL_TIME = "EmailAuth.RECOVERY_EMAIL_TIME";

    /**
     * Opened once, then shared by every accessor that uses createPreference for the life of the
     * process.
     */
    private static SharedPreferences preferences;

    public static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * A null or empty version removes the key instead of storing it, so getVersion then returns
     * the "0.0.0.0000" default.
     */
    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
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
        return preferences.getString(KEY_VERSION, "0.0.0.0000");
    }

    public static void setExpiresIn(Context context, long expires) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Zero is the clear signal and removes the key, so getExpiresIn reports 0 both after a
        // clear and when nothing was ever set.
        if (expires == 0) {
            editor.remove(KEY_EXPIRES_IN);
        } else {
            editor.putLong(KEY_EXPIRES_IN, expires);
        }
        editor.apply();
    }

    public static long getExpiresIn(Context context) {
        if (context == null) {
            return 0L;
        }
        createPreference(context);
        return preferences.getLong(KEY_EXPIRES_IN, 0L);
    }

    public static void setEmailAddress(Context context, String emailAddress) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Empty input deletes the stored address instead of saving an empty string, so
        // getEmailAddress then returns null.
        if (TextUtils.isEmpty(emailAddress)) {
            editor.remove(KEY_EMAIL_ADDRESS);
        } else {
            editor.putString(KEY_EMAIL_ADDRESS, emailAddress);
        }
        editor.apply();
    }

    public static String getEmailAddress(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_EMAIL_ADDRESS, null);
    }

    public static void setRefreshToken(Context context, String refreshToken) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // As with the address, null or empty input deletes the key and the getter then yields
        // null.
        if (TextUtils.isEmpty(refreshToken)) {
            editor.remove(KEY_REFRESH_TOKEN);
        } else {
            editor.putString(KEY_REFRESH_TOKEN, refreshToken);
        }
        editor.apply();
    }

    public static String getRefreshToken(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_REFRESH_TOKEN, null);
    }

    public static void setRecoveryEmailStatus(Context context, String emailAddress, boolean status) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The flag is kept per address by adding a suffix: address X is stored under
        // "EmailAuth.RECOVERY_EMAIL_X". A null address is concatenated as the literal text "null".
        editor.putBoolean(KEY_RECOVERY_EMAIL + "_" + emailAddress, status);
        editor.apply();
    }

    public static boolean getRecoveryEmailStatus(Context context, String emailAddress) {
        if (context == null) {
            return false;
        }
        createPreference(context);
        return preferences.getBoolean(KEY_RECOVERY_EMAIL + "_" + emailAddress, false);
    }

    public static void setLastShownRecoveryEmail(Context context, String emailAddress, long time) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The time uses the same per-address suffix under the RECOVERY_EMAIL_TIME key, stored in
        // whatever unit the caller passes. The getter returns 0 when nothing was stored for that
        // address.
        editor.putLong(KEY_RECOVERY_EMAIL_TIME + "_" + emailAddress, time);
        editor.apply();
    }

    public static long getLastShownRecoveryEmail(Context context, String emailAddress) {
        if (context == null) {
            return 0L;
        }
        createPreference(context);
        return preferences.getLong(KEY_RECOVERY_EMAIL_TIME + "_" + emailAddress, 0L);
    }

    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return null;
        }
        // Opens a different preferences file directly instead of the cached one, and returns an
        // empty string rather than null when no version is stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        return sharedPreferences.getString("ZalvovanS.CommonWebViewVersion", "");
    }

    public static void setAccessToken(Context context, String accessToken) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The value is written without an emptiness check. An empty string is stored as it is, and
        // null removes the key as Editor.putString defines, after which getAccessToken returns "".
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.apply();
    }

    public static String getAccessToken(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_ACCESS_TOKEN, "");
    }

    public static void setUserKey(Context context, String userKey) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Follows the same storage rule as setAccessToken, and getUserKey likewise defaults to ""
        // rather than null.
        editor.putString(KEY_USER_KEY, userKey);
        editor.apply();
    }

    public static String getUserKey(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_USER_KEY, "");
    }

}
