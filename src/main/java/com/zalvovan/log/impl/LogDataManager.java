/*
 * Keeps two counters and a version string in the private SharedPreferences file "nm_log_data", so
 * they outlive the process. The add methods raise a counter by one. clearLogCount reads both
 * counters, zeroes them and returns the counts it saw. Writes use apply: later reads see them at
 * once, and they reach disk in the background.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** The counts of logs sent since the last report, and the kit version last reported, across launches. */
public class LogDataManager {
    private static final String PREFERENCES = "nm_log_data";
    private static final String GAME_LOG_COUNT = "gameLogCount";
    private static final String PLATFORM_LOG_COUNT = "platformLogCount";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Shares the class lock with add, so no increment can land between the read and the reset and
     * be lost; counts never written read as 0.
     */
    public static synchronized Map<String, Integer> clearLogCount(Context context) {
        Map<String, Integer> counts = new HashMap<>();
        counts.put(GAME_LOG_COUNT, preferences(context).getInt(GAME_LOG_COUNT, 0));
        counts.put(PLATFORM_LOG_COUNT, preferences(context).getInt(PLATFORM_LOG_COUNT, 0));
        preferences(context).edit().putInt(GAME_LOG_COUNT, 0).putInt(PLATFORM_LOG_COUNT, 0).apply();
        return counts;
    }

    private static synchronized void add(Context context, String key) {
        // Read, add one, write; without the lock two concurrent adds could both read 4 and both
        // write 5.
        preferences(context).edit().putInt(key, preferences(context).getInt(key, 0) + 1).apply();
    }

    public static void addGameLogCount(Context context) {
        add(context, GAME_LOG_COUNT);
    }

    public static void addPlatformLogCount(Context context) {
        add(context, PLATFORM_LOG_COUNT);
    }

    public static String getVersion(Context context) {
        // A null context gives "" rather than throwing; setVersion has no such guard.
        return context == null ? "" : preferences(context).getString("version", "");
    }

    public static void setVersion(Context context, String version) {
        preferences(context).edit().putString("version", version).apply();
    }
}
