/*
 * Builds the email channel's log payloads and sends each through LogImpl under one platform log
 * id, with a detail id per event. Every payload holds resultCode, and trackingId is added only
 * when non-null. Sign-in may add loginType, and e-mail sends add sendType and authorizationCode.
 */
package com.zalvovan.emailauth;

import com.zalvovan.core.LogImpl;
import com.zalvovan.log.impl.CommonVersionLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The email channel's logs (platform log 1, as its pages' own logs): sign-in 51, auto sign-in 52,
 * e-mail sent 54, password changed 56, recovery e-mail set 57.
 */
public class EmailAuthLog {
    private static final int EMAIL_AUTH = 1;

    /**
     * Version reports go through CommonVersionLog rather than the platform log path.
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        CommonVersionLog.sendNewVersion(kitName, version, gameCode);
    }

    private static void send(int detailId, Map<String, Object> logData) {
        LogImpl.getInstance().sendPlatformLog(EMAIL_AUTH, detailId, logData);
    }

    /**
     * The shared base payload: result(0, null) gives {resultCode=0} with no trackingId key.
     */
    private static Map<String, Object> result(int resultCode, String trackingId) {
        Map<String, Object> logData = new HashMap<>();
        logData.put("resultCode", resultCode);
        if (trackingId != null) logData.put("trackingId", trackingId);
        return logData;
    }

    public static void signIn(int resultCode) {
        send(51, result(resultCode, null));
    }

    public static void signIn(int resultCode, int loginType, String trackingId) {
        Map<String, Object> logData = result(resultCode, trackingId);
        logData.put("loginType", loginType);
        send(51, logData);
    }

    public static void autoSignIn(int resultCode) {
        send(52, result(resultCode, null));
    }

    public static void sendEmail(int sendType, String authorizationCode) {
        sendEmail(sendType, authorizationCode, null);
    }

    /**
     * An e-mail send is always logged with resultCode 0. The overload without trackingId passes
     * null, so that key is left out.
     */
    public static void sendEmail(int sendType, String authorizationCode, String trackingId) {
        Map<String, Object> logData = result(0, trackingId);
        logData.put("sendType", sendType);
        logData.put("authorizationCode", authorizationCode);
        send(54, logData);
    }

    public static void changePassword(int resultCode, String trackingId) {
        send(56, result(resultCode, trackingId));
    }

    public static void setRecoveryEmail(int resultCode, String trackingId) {
        send(57, result(resultCode, trackingId));
    }
}
