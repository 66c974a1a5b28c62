/*
 * Sends the support pages' logs: a new-version report passed straight to the shared version log,
 * and platform log 12/1 with empty data when the consult view shows.
 */
package com.zalvovan.uiview.customersupport;

import com.zalvovan.core.LogImpl;
import com.zalvovan.log.impl.CommonVersionLog;

import java.util.HashMap;

/** The customer support pages' logs (platform log 12/1: shown). */
public class CustomerSupportLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        CommonVersionLog.sendNewVersion(kitName, version, gameCode);
    }

    public static void showConsultView() {
        LogImpl.getInstance().sendPlatformLog(12, 1, new HashMap<>());
    }
}
