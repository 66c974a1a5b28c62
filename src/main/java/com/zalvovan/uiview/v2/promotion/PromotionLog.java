/*
 * Forwards the promotion kit's name, version and game code unchanged to CommonVersionLog.
 */
package com.zalvovan.uiview.v2.promotion;

import com.zalvovan.log.impl.CommonVersionLog;

/** The promotion plug-in's version log. */
public class PromotionLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        CommonVersionLog.sendNewVersion(kitName, version, gameCode);
    }
}
