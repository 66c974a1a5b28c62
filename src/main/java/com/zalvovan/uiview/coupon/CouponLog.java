/*
 * Sends the coupon page's logs: a new-version report passed straight to the shared version log,
 * and a platform log with empty data when shown.
 */
package com.zalvovan.uiview.coupon;

import com.zalvovan.core.LogImpl;
import com.zalvovan.log.impl.CommonVersionLog;

import java.util.HashMap;

/** The coupon page's logs (platform log 11/1: shown). */
public class CouponLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        CommonVersionLog.sendNewVersion(kitName, version, gameCode);
    }

    public static void showCoupon() {
        LogImpl.getInstance().sendPlatformLog(11, 1, new HashMap<>());
    }
}
