/*
 * Packs the kit name, version and game code into a map and passes it to LogImpl as log id 6,
 * detail 1. Null arguments stay in the HashMap as null values.
 */
package com.zalvovan.log.impl;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/** Reports a kit's new version (platform log 6/1). */
public class CommonVersionLog {
    private static final int SDK_VERSION = 6;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> logData = new HashMap<>();
        logData.put("kitName", kitName);
        logData.put("version", version);
        logData.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logData);
    }
}
