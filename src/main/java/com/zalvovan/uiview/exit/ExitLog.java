/*
 * Sends the exit pop-up's logs as platform log 9, each with one integer in its data: detail 1
 * carries "seq", and details 2 and 3 carry "code".
 */
package com.zalvovan.uiview.exit;

import com.zalvovan.core.LogImpl;
import com.zalvovan.log.impl.CommonVersionLog;

import java.util.HashMap;
import java.util.Map;

/** The exit pop-up's logs (platform log 9): shown, clicked (-3 close, -1 cancel, else the game's seq), exited (-2). */
public class ExitLog {
    private static final int EXIT = 9;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        CommonVersionLog.sendNewVersion(kitName, version, gameCode);
    }

    /**
     * Builds a fresh one-entry map per call, e.g. clickExitView(-1) sends 9/2 with {"code": -1}.
     */
    private static void send(int detailId, String key, int value) {
        Map<String, Object> logData = new HashMap<>();
        logData.put(key, value);
        LogImpl.getInstance().sendPlatformLog(EXIT, detailId, logData);
    }

    public static void showExitView(int seq) {
        send(1, "seq", seq);
    }

    public static void clickExitView(int code) {
        send(2, "code", code);
    }

    public static void exitGame(int code) {
        send(3, "code", code);
    }
}
