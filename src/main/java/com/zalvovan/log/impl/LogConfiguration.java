package com.zalvovan.log.impl;

import com.zalvovan.core.SessionImpl;

import java.util.Arrays;

/**
 * The log settings the server's constants give: logUrl; dietGameLog / dietPlatformLog ("true"
 * turns the reduced form on); dietGameLogList / dietPlatformLogList (the "id/detail" logs that
 * may take it, comma separated); midEnabled.
 */
public class LogConfiguration {
    private static String get(String key) {
        return SessionImpl.getInstance().getUrl(key);
    }

    public static String getLogUrl() {
        return get("logUrl");
    }

    public static boolean isDietGameLog() {
        // A missing constant parses as false; only "true", in any case, turns the reduced form on.
        return Boolean.parseBoolean(get("dietGameLog"));
    }

    public static boolean isDietPlatformLog() {
        return Boolean.parseBoolean(get("dietPlatformLog"));
    }

    private static boolean listed(String listKey, int logId, int logDetailId) {
        String list = get(listKey);
        // Every space is removed before matching, so logId 8 with detail 1 matches the entries
        // "8/1" and " 8 / 1". A missing list matches nothing.
        return list != null && Arrays.asList(list.replace(" ", "").split(",")).contains(logId + "/" + logDetailId);
    }

    public static boolean isDietGameLog(int logId, int logDetailId) {
        return listed("dietGameLogList", logId, logDetailId);
    }

    public static boolean isDietPlatformLog(int logId, int logDetailId) {
        return listed("dietPlatformLogList", logId, logDetailId);
    }

    public static boolean isMidEnabled() {
        return Boolean.parseBoolean(get("midEnabled"));
    }
}
