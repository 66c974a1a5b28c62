/*
 * Sends the review's logs as platform log 10: detail 1 shown, 2 button clicked, 3 reward failed, 4
 * market review shown.
 */
package com.zalvovan.uiview.gamereview;

import com.zalvovan.core.LogImpl;
import com.zalvovan.log.impl.CommonVersionLog;

import java.util.HashMap;
import java.util.Map;

/** The review's logs (platform log 10): shown, button clicked (1 market, 2 opinion, 3 later), reward failed, market review shown. */
public class GameReviewLog {
    private static final int REVIEW = 10;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        CommonVersionLog.sendNewVersion(kitName, version, gameCode);
    }

    /**
     * A null button leaves the data map empty, so only detail 2 carries "button", e.g.
     * clickReviewButton(3) sends 10/2 with {"button": 3}.
     */
    private static void send(int detailId, Integer button) {
        Map<String, Object> logData = new HashMap<>();
        if (button != null) logData.put("button", button);
        LogImpl.getInstance().sendPlatformLog(REVIEW, detailId, logData);
    }

    public static void showReviewView() {
        send(1, null);
    }

    public static void clickReviewButton(int button) {
        send(2, button);
    }

    public static void rewardFail() {
        send(3, null);
    }

    public static void showGoodReviewViewSuccess() {
        send(4, null);
    }
}
