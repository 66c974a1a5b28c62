/*
 * Builds a string-keyed map for each billing event and sends it through the platform logger under
 * log id 20, with a detail id per event. The shared send step adds the result's response and
 * detail code whenever a result is given. Purchase lists are logged as the text of their
 * transaction id list.
 */
package net.zalvovan.m.billing.raven.internal;

import android.app.Activity;

import com.zalvovan.core.LogImpl;
import com.zalvovan.log.impl.CommonVersionLog;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PreVerifyData;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The billing kit's platform logs (log 20): remain 1, purchase request 2, consume 3, PreVerify 4, store consume 5. */
public class LogManager {
    private static final int IAP = 20;

    public static void sendVersionLog(Activity activity, String kitName, String version, String gameCode) {
        CommonVersionLog.sendNewVersion(kitName, version, gameCode);
    }

    private static void send(int detailId, IAPResult result, Map<String, Object> logData) {
        // Logs sent with no result, such as the purchase request and PreVerify logs, carry no
        // response or detail code keys.
        if (result != null) {
            logData.put("response", result.getResponse());
            logData.put("detailCode", result.getDetailCode());
        }
        LogImpl.getInstance().sendPlatformLog(IAP, detailId, logData);
    }

    private static List<Long> transactionIds(List<Purchase> purchases) {
        List<Long> ids = new ArrayList<>();
        // A null list logs as "[]".
        if (purchases != null) for (Purchase purchase : purchases) ids.add(purchase.getTransactionId());
        return ids;
    }

    public static void sendGetRemainLog(IAPResult result, List<Purchase> purchases) {
        Map<String, Object> logData = new HashMap<>();
        // Gives text such as "[1001, 1002]" for two purchases with ids 1001 and 1002.
        logData.put("transactionIds", transactionIds(purchases).toString());
        send(1, result, logData);
    }

    public static void sendPurchaseRequestLog(Activity activity, PurchaseData purchaseData, String api) {
        Map<String, Object> logData = new HashMap<>();
        logData.put("api", api);
        // These come from the server's Initialize answer; PurchaseData returns 0 and "" when they
        // are absent.
        logData.put("transactionId", purchaseData.getTransactionId());
        logData.put("productId", purchaseData.getProductId());
        send(2, null, logData);
    }

    public static void sendConsumeLog(IAPResult result, List<Purchase> purchases, ConsumeData consumeData) {
        Map<String, Object> logData = new HashMap<>();
        logData.put("transactionIds", transactionIds(purchases).toString());
        send(3, result, logData);
    }

    public static void sendPreVerifyLog(int apiType, PreVerifyData preVerifyData, Purchase purchase, int responseCode, int resultCode,
                                        boolean isChangedOriginalTid) {
        Map<String, Object> logData = new HashMap<>();
        logData.put("apiType", apiType);
        logData.put("responseCode", responseCode);
        logData.put("resultCode", resultCode);
        logData.put("changedOriginalTid", isChangedOriginalTid);
        // The transaction id and verdict appear only when their objects are non-null, while the
        // codes and the changed-original flag are always logged.
        if (purchase != null) logData.put("transactionId", purchase.getTransactionId());
        if (preVerifyData != null) logData.put("result", preVerifyData.result);
        send(4, null, logData);
    }

    public static void sendMarketConsumeOrSubAcknowledgeLog(Purchase purchase, int response, int detailCode) {
        Map<String, Object> logData = new HashMap<>();
        logData.put("transactionId", purchase.getTransactionId());
        // Wraps the store's response and detail code in an IAPResult with no message, so the
        // shared send step logs them like the other results.
        send(5, new IAPResult(response, detailCode, null), logData);
    }
}
