/*
 * Keeps promotion state in one cached SharedPreferences file and promotion HTML in app-private
 * files. Per-player keys are built as a constant plus "_" plus the player id. "Do not show today"
 * entries instead use the promotion url itself as the key and a "yyyyMMdd" date as the value. Each
 * preference method calls createPreference first, because the static preferences field stays null
 * until then; removeNotUse depends on saveTransaction having done so. HTML written by
 * insertHtmlToDB is read back by getFileData under the same url-derived file name, while
 * getSkuList and getCommonWebViewVersion read other preference files and bypass the cached one.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PromotionDataManager {
    /**
     * Created once, from the first Context passed to createPreference, and reused after that; it
     * is null until a preference method has run.
     */
    private static SharedPreferences preferences;
    public static final String SETTING_FILENAME = "Promotion";

    public static final String KEY_OPEN_HISTORY = "Promotion_open_history";
    public static final String KEY_OPEN_HISTORY2 = "Promotion_open_history2";
    public static final String KEY_END_DATE = "Promotion_end_date";
    public static final String KEY_VERSION = "ZalvovanS.PromotionVersion";
    public static final String KEY_SKIP_COUNT = "ZalvovanS.PromotionSkipCount";


    /**
     * Opens the "Promotion" file lazily; later calls keep the first instance even when they pass a
     * different context.
     */
    private static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Records a "do not show today" entry as url -> date. Every other "do not show today" entry
     * whose value is not today's date is purged first, so only same-day entries survive. A null
     * doNotShowToday throws before the context check helps; an empty object writes nothing.
     */
    public static void saveTransaction(Context context, JSONObject doNotShowToday) {
        if (context != null) {
            if (doNotShowToday.length() > 0) {
                createPreference(context);
                // Purging before the put means the entry written here is not checked in this call;
                // if its date is not today, the next save removes it.
                removeNotUse();
                String date = doNotShowToday.optString("date");
                String url = doNotShowToday.optString("promotionUrl");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(url, date);
                editor.commit();
            }
        }
    }

    /**
     * Returns the stored date for the url, or "" when the url has no entry; an empty or null url
     * returns "" without touching the preferences.
     */
    public static String loadTransactions(Context context, String url) {
        if (true == TextUtils.isEmpty(url)) return "";
        createPreference(context);
        return preferences.getString(url, "");
    }

    /**
     * Removes every String preference whose value is not today's "yyyyMMdd" string, e.g.
     * "20240101" when today is "20240102". The version, open-history and end-date entries are
     * skipped, since they are never date strings.
     * Long values such as skip counts survive because they are not Strings.
     */
    private static void removeNotUse() {
        Map<String, ?> all = preferences.getAll();
        Iterator<String> iterator = all.keySet().iterator();

        // Today's date in the "yyyyMMdd" shape that saved entries are expected to carry; a String
        // value in any other shape never equals it and is deleted.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date = new Date();
        String systemTime = format.format(date);

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object object = all.get(key);

            if (object == null) continue;
            if (object instanceof String == false) continue;
            // KEY_OPEN_HISTORY2 needs its own check: "Promotion_open_history2_p1" does not start
            // with "Promotion_open_history_", because '2' sits where the underscore would be.
            if (key.equals(KEY_VERSION) || key.startsWith(KEY_OPEN_HISTORY + "_")
                    || key.startsWith(KEY_OPEN_HISTORY2 + "_") || key.startsWith(KEY_END_DATE + "_")) continue;

            String saveDate = (String) object;

            if (false == saveDate.equals(systemTime)) {
                System.out.println("Delete not use data");
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(key);
                editor.commit();
            }
        }
    }


    /**
     * Writes promotionData as the whole content of a file in the app's files directory, using
     * promotionUrl as the relative file name and replacing any earlier content; exceptions are
     * printed and ignored, so the caller gets no sign of failure.
     */
    public static void insertHtmlToDB(Context context, String promotionUrl, String promotionData) {
        try {
            File file = new File(context.getFilesDir(), promotionUrl);
            FileOutputStream fos = new FileOutputStream(file);
            // Encodes with the platform default charset, which matches the default-charset
            // decoding in getFileData.
            fos.write(promotionData.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the content of the file that insertHtmlToDB stored under the same name, or null when
     * the file does not exist or reading throws.
     */
    public static String getFileData(Context context, String promotionUrl) {
        File file = new File(context.getFilesDir(), promotionUrl);
        String result;
        if (file != null && file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                // The buffer is sized from the file length and then filled by a single read call.
                int count = (int) file.length();
                byte[] buffer = new byte[count];
                fis.read(buffer);
                fis.close();
                result = new String(buffer);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * A null or empty version removes the key, so getVersion falls back to "1.0.0" afterwards.
     */
    public static void setVersion(Context context, String version) {
        if (context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }
            editor.commit();
        }
    }

    /**
     * Returns null only when context is null; otherwise it returns the stored version or "1.0.0".
     */
    public static String getVersion(Context context) {
        String version = null;
        if (context != null) {
            createPreference(context);
            version = preferences.getString(KEY_VERSION, "1.0.0");
        }
        return version;
    }

    /**
     * Counts are stored as longs, which removeNotUse leaves alone because it deletes only String
     * values.
     */
    public static void setSkipCount(Context context, String playerId, long count) {
        if (context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            // With an empty id the removed key is the prefix plus "_"; a null id gives a key
            // ending in "_null", because string concatenation turns null into "null".
            if (TextUtils.isEmpty(playerId)) {
                editor.remove(KEY_SKIP_COUNT + "_" + playerId);
            } else {
                editor.putLong(KEY_SKIP_COUNT + "_" + playerId, count);
            }
            editor.commit();
        }
    }

    /**
     * Returns 0 when context is null or when no count is stored for the player.
     */
    public static long getSkipCount(Context context, String playerId) {
        long skipCount = 0;
        if (context != null) {
            createPreference(context);
            skipCount = preferences.getLong(KEY_SKIP_COUNT + "_" + playerId, 0);
        }
        return skipCount;
    }

    /**
     * Reads the separate "ZalvovanS.IAP" file, not the cached preferences, and returns null when
     * the entry is absent or context is null.
     */
    public static String getSkuList(Context context) {
        String skuList = null;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE);
            skuList = preferences.getString("NM_IAP_SKU_LIST", null);
        }
        return skuList;
    }

    /**
     * Reads its own "ZalvovanS.CommonWebView" file; returns "" when the entry is missing and null
     * only when context is null.
     */
    public static String getCommonWebViewVersion(Context context) {
        String commonWebViewVersion = null;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
            commonWebViewVersion = preferences.getString("ZalvovanS.CommonWebViewVersion", "");
        }
        return commonWebViewVersion;
    }

    /**
     * Stores the player's history JSON text as given; a null or empty string removes it, so
     * getOpenHistory returns "{}" again.
     */
    public static void setOpenHistory(Context context, String playerId, String openHistoryJsonString) {
        if (context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (TextUtils.isEmpty(openHistoryJsonString)) {
                editor.remove(KEY_OPEN_HISTORY + "_" + playerId);
            } else {
                editor.putString(KEY_OPEN_HISTORY + "_" + playerId, openHistoryJsonString);
            }
            editor.commit();
        }
    }

    /**
     * Falls back to "{}", the text of an empty JSON object, when nothing is stored; returns null
     * only when context is null.
     */
    public static String getOpenHistory(Context context, String playerId) {
        String openHistory = null;
        if (context != null) {
            createPreference(context);
            openHistory = preferences.getString(KEY_OPEN_HISTORY + "_" + playerId, "{}");
        }
        return openHistory;
    }

    /**
     * Follows the same contract as setOpenHistory under a separate key prefix, so the two
     * histories are stored independently.
     */
    public static void setOpenHistory2(Context context, String playerId, String openHistoryJsonString) {
        if (context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (TextUtils.isEmpty(openHistoryJsonString)) {
                editor.remove(KEY_OPEN_HISTORY2 + "_" + playerId);
            } else {
                editor.putString(KEY_OPEN_HISTORY2 + "_" + playerId, openHistoryJsonString);
            }
            editor.commit();
        }
    }

    public static String getOpenHistory2(Context context, String playerId) {
        String openHistory = null;
        if (context != null) {
            createPreference(context);
            openHistory = preferences.getString(KEY_OPEN_HISTORY2 + "_" + playerId, "{}");
        }
        return openHistory;
    }

    /**
     * Null or empty input removes the player's entry, after which getEndDate yields "{}".
     */
    public static void setEndDate(Context context, String playerId, String endDateJsonString) {
        if (context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (TextUtils.isEmpty(endDateJsonString)) {
                editor.remove(KEY_END_DATE + "_" + playerId);
            } else {
                editor.putString(KEY_END_DATE + "_" + playerId, endDateJsonString);
            }
            editor.commit();
        }
    }

    public static String getEndDate(Context context, String playerId) {
        String endDate = null;
        if (context != null) {
            createPreference(context);
            endDate = preferences.getString(KEY_END_DATE + "_" + playerId, "{}");
        }
        return endDate;
    }

}
