/*
 * Builds a platform log for a pop-up's closing and hands it to LogImpl with log id 8 and detail 1.
 * The five identifiers go into the map under their parameter names, boxed as given.
 */
package com.zalvovan.log;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/** Logs of the SDK's views. */
public class ZalvovanLog {
    private static final int PROMOTION = 8;

    /** A promotion pop-up was closed (platform log 8/1). */
    public static void closePopupView(int location, int seq, int csId, long hId, long sId) {
        Map<String, Object> logData = new HashMap<>();
        logData.put("location", location);
        logData.put("seq", seq);
        logData.put("csId", csId);
        logData.put("hId", hId);
        logData.put("sId", sId);
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 1, logData);
    }
}
