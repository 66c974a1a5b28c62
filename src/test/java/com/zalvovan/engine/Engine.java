/*
 * Stands in for the native side of the game's bridge classes: each shadow replaces a static native
 * callback with a call to record. record turns the call into text of the form "Name(arg, arg)" and
 * appends it to the shared calls list. Tests start an action on the bridge, then look up the
 * resulting callback in calls, either by scanning entries added after a known size or with last.
 * calls is never cleared here, so it keeps growing over a test run and readers must count from
 * their own starting index.
 */
package com.zalvovan.engine;

import com.zalvovan.Session.ChannelConnectOption;
import com.zalvovan.lin2ws.AD;
import com.zalvovan.lin2ws.Aqua;
import com.zalvovan.lin2ws.Permission;
import com.zalvovan.lin2ws.UxBatteryEventListener;
import com.zalvovan.lin2ws.UxNetworkEventManager;
import com.zalvovan.lin2ws.ZalvovanS;
import com.zalvovan.lin2ws.ZalvovanSForum;
import com.zalvovan.lin2ws.ZalvovanSIAP;
import com.zalvovan.lin2ws.lge.LGDualDisplayManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The engine's native side of the bridges: each native callback is recorded as
 * "Name(arg, arg)" in calls, in order. Used with instrumentedPackages naming
 * the bridge classes, e.g. "com.zalvovan.lin2ws.ZalvovanS".
 */
public final class Engine {
    /**
     * Synchronized because callbacks are recorded from worker threads while tests read from the
     * test thread. Each add is atomic, but a reader that iterates must hold the list's lock.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Each value is appended with its toString, so null shows as "null", a boolean as "true", and
     * no arguments give "Name()". For example, record("OnVerifySuccess", "P1", 42L) stores
     * "OnVerifySuccess(P1, 42)".
     */
    static void record(String name, Object... args) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) text.append(i == 0 ? "" : ", ").append(args[i]);
        // The entry is built in full before the single add, so readers never see half an entry.
        calls.add(text.append(')').toString());
    }

    /** The last call to this callback, or null. */
    public static String last(String name) {
        // Iterating a synchronized list needs the list's own lock, which keeps the size from
        // changing during the backward scan.
        synchronized (calls) {
            // Scans from the end to get the most recent call. The "(" appended to the name stops
            // one name from matching a longer one: last("OnShowView") does not match
            // "OnShowViewClosed(3)".
            for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i).startsWith(name + "(")) return calls.get(i);
        }
        return null;
    }


    /**
     * Shadows the session bridge's static callbacks. BridgeTest enables only this shadow.
     */
    @Implements(ZalvovanS.class)
    public static class ZalvovanSNatives {
        @Implementation
        protected static void OnNewIntentEvent(String uri) {
            record("OnNewIntentEvent", uri);
        }

        @Implementation
        protected static void OnDeepLink(String url) {
            record("OnDeepLink", url);
        }

        @Implementation
        protected static void OnSessionCreated() {
            record("OnSessionCreated");
        }

        @Implementation
        protected static void OnSignInSuccess(String gameToken, String gameGlobalSettings) {
            // The token and the settings are recorded in that order, so a match must list them the
            // same way.
            record("OnSignInSuccess", gameToken, gameGlobalSettings);
        }

        @Implementation
        protected static void OnSignInFailure(int resultCode) {
            // The code is recorded in decimal, so tests compare the full text, as in
            // "OnSignInFailure(65538)".
            record("OnSignInFailure", resultCode);
        }

        @Implementation
        protected static void OnConnectToChannel(int channel, int result, List<ChannelConnectOption> options) {
            // The options list is appended with its own toString, so the entry holds a bracketed
            // list, which BridgeTest checks as a "[" prefix after channel and result.
            record("OnConnectToChannel", channel, result, options);
        }

        @Implementation
        protected static void OnDisconnectFromChannelSuccess(int channel) {
            record("OnDisconnectFromChannelSuccess", channel);
        }

        @Implementation
        protected static void OnSelectChannelConnectOption(boolean success) {
            record("OnSelectChannelConnectOption", success);
        }

        @Implementation
        protected static void OnGetAllowPushNotification(boolean success, boolean bNotice, boolean bNews, boolean bAds) {
            // The four flags are kept in parameter order, and BridgeTest reads the third one,
            // after success and notice.
            record("OnGetAllowPushNotification", success, bNotice, bNews, bAds);
        }

        @Implementation
        protected static void OnSetAllowPushNotification(boolean success) {
            record("OnSetAllowPushNotification", success);
        }

        @Implementation
        protected static void OnShowViewRewarded(int viewType) {
            record("OnShowViewRewarded", viewType);
        }

        @Implementation
        protected static void OnShowViewOpened(int viewType) {
            record("OnShowViewOpened", viewType);
        }

        @Implementation
        protected static void OnShowViewClosed(int viewType) {
            record("OnShowViewClosed", viewType);
        }

        @Implementation
        protected static void OnShowViewFailed(int viewType) {
            record("OnShowViewFailed", viewType);
        }

        @Implementation
        protected static void OnShowUIViewRewarded(int viewType) {
            record("OnShowUIViewRewarded", viewType);
        }

        @Implementation
        protected static void OnShowUIViewOpened(int viewType) {
            record("OnShowUIViewOpened", viewType);
        }

        @Implementation
        protected static void OnShowUIViewClosed(int viewType) {
            record("OnShowUIViewClosed", viewType);
        }

        @Implementation
        protected static void OnShowUIViewFailed(int viewType) {
            record("OnShowUIViewFailed", viewType);
        }

        @Implementation
        protected static void OnDetectNotifyEvent(int update, String versionUrl) {
            record("OnDetectNotifyEvent", update, versionUrl);
        }

        @Implementation
        protected static void OnSetLocalPushNotification(int key, int result) {
            // Key first, then result, so a test can match "OnSetLocalPushNotification(3, " for one
            // key and parse the number after ", ".
            record("OnSetLocalPushNotification", key, result);
        }

        @Implementation
        protected static void OnGameClosed(boolean result) {
            record("OnGameClosed", result);
        }

        @Implementation
        protected static void OnRegisterCodeResult(int result) {
            record("OnRegisterCodeResult", result);
        }

        @Implementation
        protected static void OnReRegisterCode(String code) {
            record("OnReRegisterCode", code);
        }

        @Implementation
        protected static void OnRegisterCodeFailed(int resultCode) {
            record("OnRegisterCodeFailed", resultCode);
        }

        @Implementation
        protected static void OnGetRegisteredCode(int resultCode, String registeredCode) {
            // A null code is recorded as the text "null" rather than being skipped.
            record("OnGetRegisteredCode", resultCode, registeredCode);
        }

        @Implementation
        protected static void OnLoadPlayerIDResult(boolean result) {
            record("OnLoadPlayerIDResult", result);
        }

        @Implementation
        protected static void OnRewarded() {
            record("OnRewarded");
        }

        @Implementation
        protected static void OnVerifySuccess(String playerId, long codeExpiredDate) {
            // The long expiry is recorded in decimal, so it can be compared with a sequence number
            // read from the test server.
            record("OnVerifySuccess", playerId, codeExpiredDate);
        }

        @Implementation
        protected static void OnVerifyFailed(int code) {
            record("OnVerifyFailed", code);
        }

        @Implementation
        protected static void OnCommonLogUpdated(String commonLog) {
            record("OnCommonLogUpdated", commonLog);
        }

    }

    /**
     * Shadows the in-app purchase bridge. The billing tests shown read their results from
     * listeners instead, so these entries are for tests that enable this shadow.
     */
    @Implements(ZalvovanSIAP.class)
    public static class ZalvovanSIAPNatives {
        @Implementation
        protected static void OnPurchase(int result, int round, String purchaseData, boolean success, String jsonVerification) {
            record("OnPurchase", result, round, purchaseData, success, jsonVerification);
        }

        @Implementation
        protected static void OnGetRemainTransactions(String jsonVerification) {
            record("OnGetRemainTransactions", jsonVerification);
        }

        @Implementation
        protected static void OnConsumeItems(int result, String purchaseData, boolean success) {
            record("OnConsumeItems", result, purchaseData, success);
        }

        @Implementation
        protected static void OnAntiFraud(int result, String message) {
            record("OnAntiFraud", result, message);
        }

        @Implementation
        protected static void OnSkuList(int result, String message, String ItemID, String dispAmount, String amount, String currencyCd) {
            // All six values are recorded even when some are null, so the argument positions stay
            // fixed.
            record("OnSkuList", result, message, ItemID, dispAmount, amount, currencyCd);
        }

    }

    /**
     * Shadows the forum bridge's web view and news callbacks, each recorded with its result
     * argument.
     */
    @Implements(ZalvovanSForum.class)
    public static class ZalvovanSForumNatives {
        @Implementation
        protected static void OnShowZalvovanSForumWebViewOpened(int pCallbackResult) {
            record("OnShowZalvovanSForumWebViewOpened", pCallbackResult);
        }

        @Implementation
        protected static void OnShowZalvovanSForumWebViewClosed(int pCallbackResult) {
            record("OnShowZalvovanSForumWebViewClosed", pCallbackResult);
        }

        @Implementation
        protected static void OnShowZalvovanSForumWebViewRewarded(int pCallbackResult) {
            record("OnShowZalvovanSForumWebViewRewarded", pCallbackResult);
        }

        @Implementation
        protected static void OnShowZalvovanSForumWebViewFailed(int pCallbackResult) {
            record("OnShowZalvovanSForumWebViewFailed", pCallbackResult);
        }

        @Implementation
        protected static void OnOfficialCafeId(boolean pResult, String call_result) {
            record("OnOfficialCafeId", pResult, call_result);
        }

        @Implementation
        protected static void OnIsNewsReceived(boolean pResult, int call_result) {
            record("OnIsNewsReceived", pResult, call_result);
        }

    }

    /**
     * Shadows the ad bridge's log and reward callbacks.
     */
    @Implements(AD.class)
    public static class ADNatives {
        @Implementation
        protected static void OnVideoLog(String functionName, int errorCode, String errorMessage) {
            record("OnVideoLog", functionName, errorCode, errorMessage);
        }

        @Implementation
        protected static void OnVideoADResult(boolean bRewarded) {
            record("OnVideoADResult", bRewarded);
        }
    }

    @Implements(Aqua.class)
    public static class AquaNatives {
        @Implementation
        protected static void OnRun(long delegate) {
            // The delegate is a long and is recorded only as its number.
            record("OnRun", delegate);
        }
    }

    /**
     * Records each permission query answer as a single boolean.
     */
    @Implements(Permission.class)
    public static class PermissionNatives {
        @Implementation
        protected static void OnResult(boolean result) {
            record("OnResult", result);
        }

        @Implementation
        protected static void OnIsAboveMarshmallow(boolean result) {
            record("OnIsAboveMarshmallow", result);
        }

        @Implementation
        protected static void OnIsPermissionGranted(boolean result) {
            record("OnIsPermissionGranted", result);
        }

        @Implementation
        protected static void OnShouldShowRequestPermissionRationale(boolean result) {
            record("OnShouldShowRequestPermissionRationale", result);
        }
    }

    /**
     * The only shadow built on ShadowBroadcastReceiver, as Robolectric requires a shadow to extend
     * the shadow of the shadowed class's superclass.
     */
    @Implements(UxBatteryEventListener.class)
    public static class UxBatteryEventListenerNatives extends ShadowBroadcastReceiver {
        @Implementation
        protected static void OnBatteryChanged(int status, float ratio) {
            // The float is appended with its Java text form, so 0.5f is recorded as "0.5".
            record("OnBatteryChanged", status, ratio);
        }
    }

    @Implements(UxNetworkEventManager.class)
    public static class UxNetworkEventManagerNatives {
        /**
         * Records the network type as a number.
         */
        @Implementation
        protected static void OnNetworkChanged(int type) {
            record("OnNetworkChanged", type);
        }
    }

    @Implements(LGDualDisplayManager.class)
    public static class LGDualDisplayManagerNatives {
        /**
         * Records the display connection flag.
         */
        @Implementation
        protected static void OnLGDualDisplayConnectionNotify(boolean vConnection) {
            record("OnLGDualDisplayConnectionNotify", vConnection);
        }
    }
}
