/*
 * Wraps the Play Billing client to load and cache product details, launch purchases, receive their
 * results, pre-verify purchases with a server, consume one-time products, acknowledge
 * subscriptions and list leftover transactions. A purchase starts in purchase(), which stores the
 * request and its listener. The market's answer arrives in onPurchasesUpdated and is matched
 * against that stored request; promotional or mismatched purchases go to saveExtraPurchase
 * instead. Leftover one-time purchases flow from queryPurchasesInapp into preVerify, which saves
 * verified transactions through DataManager and then runs marketConsume before reporting back.
 * Product details fetched from the market are kept in mSkuMap and reused to fill price and
 * currency fields.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.ConsumeStatusManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnPreVerifyListener;
import net.zalvovan.m.billing.raven.listener.OnShowInAppMessageListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PreVerifyData;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @details
 * Google play 에서 실질적인 거래를 관리및 지원한다.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final static String TAG = "BillingManager";
    private BillingClient mBillingClient = null;
    /**
     * Cache of product details keyed by product id. skuList, requestPurchase and the subscription
     * query fill it; responsePurchase, saveExtraPurchase and queryPurchasesInapp read it to add
     * price and currency. A product the market has never returned is absent, so lookups give null
     * and those fields stay unset.
     */
    private final Map<String, ProductDetails> mSkuMap = new HashMap<>();
    /**
     * Holds the one purchase request in flight. purchase() sets both fields before the billing
     * flow starts so that onPurchasesUpdated can match the market's answer. A new purchase() call
     * overwrites them, and resetPurchase clears them.
     */
    private PurchaseListener purchaseListener = null;
    private PurchaseData purchaseData;

    /**
     * The billing client enables pending one-time purchases and automatic service reconnection,
     * and registers this object as its PurchasesUpdatedListener. Every purchase result from
     * launchBillingFlow therefore comes back through onPurchasesUpdated.
     */
    public BillingManager(Context context) {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .setListener(this)
                    .enableAutoServiceReconnection()
                    .build();
        }

        // Lifecycle observers must be added on the main thread, so registration is posted to the
        // main looper. After that, each ON_START of the whole app process asks the market for its
        // billing country through syncBillingConfigCountry.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (lifecycleOwner, event) -> {
                    if (event.equals(Lifecycle.Event.ON_START)) {
                        syncBillingConfigCountry();
                    }
                });
            }
        });
    }

    /**
     * After this call, sendCallback has no listener, so later purchase results are only logged.
     * onPurchasesUpdated also stops passing matched purchases to responsePurchase.
     */
    public void resetPurchase() {
        Log.d(TAG, "resetPurchase");
        purchaseListener = null;
        purchaseData = null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The market calls this for every purchase update, including purchases that no purchase()
        // call in this session started. The first branch handles success and the second handles
        // every non-OK response code.
        Log.d(TAG, "onPurchasesUpdated : " + result.getResponseCode() + ", " + result.getDebugMessage());

        if (result.getResponseCode() == BillingResponseCode.OK) {
            // An OK result without any purchase is reported to the stored listener as a failure
            // with its own result code.
            if (purchases == null || purchases.isEmpty()) {
                sendCallback(new IAPResult(-8610104, "PurchaseResult is null."), null);
            } else {
                Log.d(TAG, "purchases.size : " + purchases.size());
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "onPurchasesUpdated-purchase : " + purchase.toString());

                    // A PURCHASED item without an order id is handled as a promotional purchase.
                    // It is never reported to the purchase listener; saveExtraPurchase
                    // pre-verifies and stores it instead.
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && TextUtils.isEmpty(purchase.getOrderId())){
                        Log.d(TAG, "Google Promo - There is no orderId with purchased state");
                        saveExtraPurchase(purchase);
                    } else {
                        // Outside an active purchase() request, such purchases are ignored here.
                        // They can still be found later by queryPurchasesInapp.
                        if ((purchaseListener != null) && (purchaseData != null))
                            responsePurchase(purchase);
                    }
                }
            }
        } else {
            Log.d(TAG, "purchases.size : null");
            // The failure result carries the transaction id and product id of the stored request,
            // so the caller can tell which request failed.
            PurchaseImpl purchase = new PurchaseImpl(purchaseData.getTransactionId(), purchaseData.getProductId());

            // USER_CANCELED is left out of the error event log, but the caller still receives
            // MARKET_ERROR, with the market code as its detail.
            if (result.getResponseCode() != BillingResponseCode.USER_CANCELED) {
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("resultCode", Integer.toString(result.getResponseCode()));
                eventParams.put("resultMessage", result.getDebugMessage());
                eventParams.put("transactionId", Long.toString(purchase.getTransactionId()));
                eventParams.put("productId", purchase.getProductId());
                Logger.INSTANCE.e("[purchase] launchBillingFlow fail - " + result.getResponseCode(),
                        "IAP_PURCHASE_MARKET_ERROR", eventParams);
            }
            Log.d(TAG, "purchase product - fail");
            sendCallback(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                    result.getResponseCode(), getErrorMessageFromGoogle(result)), purchase);
        }
    }

    /**
     * Checks that the purchase belongs to the stored request, builds a PurchaseImpl with market
     * price data, and reports it through sendCallback. A subscription is reported OK whatever its
     * state. A one-time product maps PURCHASED to OK, PENDING to RESPONSE_PENDING, and any other
     * state to MARKET_ERROR.
     */
    private void responsePurchase(Purchase purchase) {
        PurchaseImpl purchaseReturnImpl = null;
        try {
            String responseProductId = "";
            if (!purchase.getProducts().isEmpty()) {
                responseProductId = purchase.getProducts().get(0);
            }

            // Kind type "S", in any letter case, marks a subscription. For a subscription the
            // market product id equals the request's market group id; otherwise it equals the
            // request's product id.
            boolean isSubscription =
                    purchaseData.getKindType().equalsIgnoreCase("S");
            String requestProductId = isSubscription ?
                    purchaseData.getMarketGroupId() : purchaseData.getProductId();
            String requestProfileId = purchaseData.getProfileId();

            Log.d(TAG, "---------- responsePurchase ----------");
            Log.d(TAG, "[RequestPurchase] productId: " + requestProductId + " / profileId: " + requestProfileId);

            JSONObject jsonPurchase = new JSONObject(purchase.getOriginalJson());
            String responseProfileId = jsonPurchase.optString("obfuscatedProfileId");
            Log.d(TAG, "[ResponsePurchase] productId: " + responseProductId + " / profileId: " + responseProfileId);
            Log.d(TAG, "-------------------------------------");

            // Both ids must match. For example, a request for product A with profile P against a
            // purchase of product A with profile Q goes to saveExtraPurchase, and no callback is
            // made.
            if (!(requestProductId.equals(responseProductId)
                    && requestProfileId.equals(responseProfileId))) {
                Log.d(TAG, "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
                return;
            }

            Log.d(TAG, "purchase product");
            // The details come only from the cache. If the product was never queried, a one-time
            // purchase is reported without market currency or amount.
            ProductDetails skuDetails = getSkuDetails(responseProductId);

            if (isSubscription) {
                purchaseReturnImpl = getSubsPurchaseImplWithProductDetails(responseProductId, purchase, skuDetails);
            } else {
                purchaseReturnImpl = new PurchaseImpl(purchase);
                purchaseReturnImpl.setItemType("inapp");

                if (skuDetails != null) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();

                    if (offerDetails != null) {
                        purchaseReturnImpl.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
                        purchaseReturnImpl.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
                    }
                }
            }

            // The market purchase takes the request's transaction id, which replaces any id
            // PurchaseImpl derived from the Purchase. Server-side records can then be matched to
            // the original request.
            purchaseReturnImpl.setTransactionId(purchaseData.getTransactionId());

            Logger.INSTANCE.d("responsePurchase: " + purchaseReturnImpl.toJSONString());

            // send to client.
            if (isSubscription) {
                sendCallback(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), purchaseReturnImpl);
            } else {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        sendCallback(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), purchaseReturnImpl);
                        break;
                    case Purchase.PurchaseState.PENDING:
                        long tid = purchaseReturnImpl.getTransactionId();
                        // A pending one-time purchase is stored for later lookup by token only
                        // when its transaction id is non-zero and does not start with "9".
                        // queryPurchasesInapp and retriveTransactionID read this store to restore
                        // the id.
                        if (tid != 0 && !Long.toString(tid).startsWith("9")) {
                            DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseReturnImpl);
                        }
                        sendCallback(new IAPResult(IAPResult.IAPResponse.RESPONSE_PENDING), purchaseReturnImpl);
                        break;
                    default:
                        sendCallback(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR), purchaseReturnImpl);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendCallback(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), purchaseReturnImpl);
        }
    }

    /**
     * Results are dropped silently when no purchase request is active.
     */
    private void sendCallback(IAPResult iapResult, PurchaseImpl purchase) {
        if (purchaseListener != null) {
            purchaseListener.onPurchase(iapResult, purchase);
        }
    }

    /**
     * @remarks 단일 구매 내역 PreVerify
     */
    public void preVerify(PreVerifyType preVerifyType, net.zalvovan.m.billing.raven.Purchase purchase, OnPreVerifyListener listener) {
        // Wraps one purchase in a list so that it follows the same path as a batch.
        ArrayList<net.zalvovan.m.billing.raven.Purchase> list = new ArrayList<>();
        list.add(purchase);
        preVerify(preVerifyType, list, listener);
    }

    /**
     * @remarks 인앱 미소비 구매 내역 PreVerify
     *          BEFORE_PURCHASE      - 단일 구매 전 PreVerify
     *          AFTER_PURCHASE       - 단일 구매 후 PreVerify
     *          REMAIN_TRANSACTIONS  - 미소비 구매 내역 PreVerify (인앱 내역 조회에서 요청)
     */
    public void preVerify(PreVerifyType preVerifyType, List<net.zalvovan.m.billing.raven.Purchase> purchases, OnPreVerifyListener listener) {
        // purchaseMap finds the request entry for each server result by transaction id.
        // repaymentPurchaseList collects the entries that are returned without a market consume.
        JSONArray purchaseArray = new JSONArray();
        Map<Long, net.zalvovan.m.billing.raven.Purchase> purchaseMap = new HashMap<>();
        List<net.zalvovan.m.billing.raven.Purchase> repaymentPurchaseList = new ArrayList<>();

        for (net.zalvovan.m.billing.raven.Purchase purchase : purchases) {
            long tid = purchase.getTransactionId();

            // 재결제일 경우, PreVerify요청하지 않고 바로 성공 목록에 포함함.
            if (isMarketConsumeSkipRepayment(tid, preVerifyType)) {
                // Re-payments are saved as pre-verified at once, so a later remain query treats
                // them as already handled.
                saveTransaction(purchase);
                repaymentPurchaseList.add(purchase);
                Log.d(TAG, "[preVerify] repaymentPurchase: "+purchase.toJSONString());
                continue;
            }

            // 재결제가 아닐경우에만 PreVerify 요청
            purchaseMap.put(tid, purchase);

            // Add a remaining transaction to PreVerify request data.
            try {
                // A purchase whose JSON cannot be parsed stays in purchaseMap but is not sent. A
                // server result can then never match it.
                purchaseArray.put(new JSONObject(purchase.toJSONString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 요청한 PreVerify 목록이 모두 re-payment건일 경우에는, 즉시 성공 콜백처리.
        if (purchaseArray.length() == 0 && !repaymentPurchaseList.isEmpty()) {
            Log.d(TAG, "[preVerify] all purchase is re-payment, skip preVerify & marketConsume.");
            listener.onPreVerify(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), repaymentPurchaseList);
            return;
        }

        // Reached when at least one purchase needs verification, and also when the input list is
        // empty, which sends an empty array.
        Log.d(TAG, "[preVerify] preVerifyType: "+ preVerifyType.name() + " / purchaseArray: " + purchaseArray);
        Network network = new Network();
        network.sendPreVerify(purchaseArray, (responseCode, responseMessage, responseJsonObj) -> {
            Log.d(TAG, "[preVerify] response: " + responseCode + " / " + responseMessage + " / " + responseJsonObj);

            // A non-zero transport responseCode ends the call with BILL_VERIFY_ERROR and an empty
            // list, and is logged with resultCode -1 because no body was parsed.
            if (responseCode != 0) {
                sendPreVerifyErrorCallback(listener,
                        new IAPResult(IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse(), responseCode, responseMessage),
                        preVerifyType.value, null, null, responseCode, -1);
                return;
            }

            int resultCode = -1;
            PreVerifyData preVerifyData = null;
            net.zalvovan.m.billing.raven.Purchase preVerifyPurchase = null;

            try {
                // parsing.
                if (responseJsonObj == null) {
                    throw new JSONException("responseJsonObj is null");
                }

                // A missing resCode throws JSONException and ends in the parsing-failure callback
                // below. A non-zero resCode is reported as BILL_VERIFY_ERROR.
                resultCode = responseJsonObj.getInt("resCode");

                if (resultCode != 0) {
                    sendPreVerifyErrorCallback(listener,
                            new IAPResult(IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse(), responseCode, responseMessage),
                            preVerifyType.value, null, null, responseCode, resultCode);
                    return;
                }

                JSONArray resultsArray = responseJsonObj.getJSONArray("results");

                if (resultsArray.length() == 0) {
                    sendPreVerifyErrorCallback(listener,
                            new IAPResult(IAPResult.DetailResponse.PRE_VERIFY_RESPONSE_RECEIPTS_EMPTY),
                            preVerifyType.value, null, null, responseCode, resultCode);
                    return;
                }

                // ConsumeStatusManager supplies the result codes that allow a market consume. Each
                // server result's numeric result is compared as a string against this list.
                List<net.zalvovan.m.billing.raven.Purchase> marketConsumePurchaseList = new ArrayList<>();
                List<String> consumeStatusList = ConsumeStatusManager.getConsumeStatusList();
                Log.d(TAG, "[preVerify] resultCodeList: " + consumeStatusList);

                // Null array entries are skipped. A result whose transaction id matches no sent
                // purchase is still logged but changes no list.
                for (int index = 0; index < resultsArray.length(); index++) {
                    JSONObject resultObject = resultsArray.optJSONObject(index);
                    if (resultObject == null) continue;

                    preVerifyData = new PreVerifyData(resultObject);
                    Log.d(TAG, "[preVerify] preVerifyData["+index+"]: " + preVerifyData.toJsonObject());

                    boolean isChangedOriginalTid = false;

                    preVerifyPurchase = purchaseMap.get(preVerifyData.transactionId);
                    if (preVerifyPurchase != null) {
                        net.zalvovan.m.billing.raven.Purchase targetPurchase = preVerifyPurchase;

                        // When the server returns a different positive original transaction id, a
                        // copy of the purchase carries that id. The caller's object stays
                        // unchanged, and the copy is what is saved, consumed and returned.
                        if (preVerifyData.originalTransactionId > 0
                                && preVerifyPurchase.getTransactionId() != preVerifyData.originalTransactionId) {
                            // this is re-payment case.
                            Log.d(TAG, "[preVerify] changed transactionId to originalTransactionId from response. ["
                                    + preVerifyPurchase.getTransactionId() + " -> " + preVerifyData.originalTransactionId + "]");
                            PurchaseImpl purchaseImpl = new PurchaseImpl(PurchaseImpl.getJSONObject(preVerifyPurchase));
                            targetPurchase = purchaseImpl;
                            purchaseImpl.setTransactionId(preVerifyData.originalTransactionId);
                            isChangedOriginalTid = true;
                        }

                        // 마켓 소비 가능한 상태값에 해당
                        if (consumeStatusList.contains(String.valueOf(preVerifyData.result))) {
                            // The re-payment test is run again on the possibly replaced id, so a
                            // result that points to a "5"-prefixed original id is returned without
                            // a consume. Results whose status is not in the consumable list are
                            // neither saved nor returned.
                            if (isMarketConsumeSkipRepayment(targetPurchase.getTransactionId(), preVerifyType)) {
                                Log.d(TAG, "[preVerify] this is re-payment, skip market consume: " + targetPurchase.toJSONString());
                                repaymentPurchaseList.add(targetPurchase);
                            } else {
                                Log.d(TAG, "[preVerify] add target list need consume: " + targetPurchase.toJSONString());
                                marketConsumePurchaseList.add(targetPurchase);
                            }

                            // preVerify 완료된 트랜잭션으로 저장
                            saveTransaction(targetPurchase);
                        }
                    }

                    // preVerify 로그 전송
                    LogManager.sendPreVerifyLog(preVerifyType.value, preVerifyData, preVerifyPurchase, responseCode, resultCode, isChangedOriginalTid);
                }

                // If no result passed the status check and there were no re-payments, the caller
                // gets PRE_VERIFY_RESPONSE_INVALID_STATUS with an empty list. Otherwise the
                // consumable list is consumed before the callback.
                if (marketConsumePurchaseList.isEmpty() && repaymentPurchaseList.isEmpty()) {
                    listener.onPreVerify(new IAPResult(IAPResult.DetailResponse.PRE_VERIFY_RESPONSE_INVALID_STATUS), new ArrayList<>());
                    return;
                }

                // 재결제 내역은 market consume 하지 않고, 소비 완료 후 결과 리스트에 포함시킨다.
                marketConsume(marketConsumePurchaseList, (result, purchases1) -> {
                    Log.d(TAG, "[preVerify] all consume completed");
                    // Re-payment entries are appended after the consumed ones. The callback
                    // reports RESPONSE_OK whatever each single consume returned, because consume
                    // failures are only logged inside consume.
                    marketConsumePurchaseList.addAll(repaymentPurchaseList);
                    listener.onPreVerify(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), marketConsumePurchaseList);
                });
            } catch (JSONException e) {
                // preVerifyData and preVerifyPurchase hold the last result handled before the
                // exception, or null, and that result is logged with the failure.
                sendPreVerifyErrorCallback(listener,
                        new IAPResult(IAPResult.DetailResponse.PRE_VERIFY_RESPONSE_JSON_PARSING_FAIL),
                        preVerifyType.value, preVerifyData, preVerifyPurchase, responseCode, resultCode);
            }
        });
    }

    // BEFORE_PURCHASE가 아니고 TID가 5로 시작하는 재결제 건은 마켓 소비 SKIP
    private boolean isMarketConsumeSkipRepayment(long tid, PreVerifyType preVerifyType) {
        // For example, tid 5123 with AFTER_PURCHASE or REMAIN_TRANSACTIONS returns true, 5123 with
        // BEFORE_PURCHASE returns false, and 7123 always returns false.
        if (preVerifyType != PreVerifyType.BEFORE_PURCHASE && Long.toString(tid).startsWith("5")) {
            return true;
        }
        return false;
    }

    /**
     * The log is sent before the listener is called, and the listener always receives an empty
     * list with the error.
     */
    private void sendPreVerifyErrorCallback(OnPreVerifyListener listener, IAPResult errorResult, int apiType, PreVerifyData preVerifyData,
                                            net.zalvovan.m.billing.raven.Purchase preVerifyPurchase, int responseCode, int resultCode) {
        LogManager.sendPreVerifyLog(apiType, preVerifyData, preVerifyPurchase, responseCode, resultCode, false);
        listener.onPreVerify(errorResult, new ArrayList<>());
    }

    /**
     * Builds one ConcurrentWork per purchase and starts them through ConcurrentWorkHelper. The
     * listener gets RESPONSE_OK and the same input list once the helper reports that all work has
     * finished. Each work ends through finish() when consume calls onConsumed.
     */
    public void marketConsume(List<net.zalvovan.m.billing.raven.Purchase> purchases, GooglePlayIAPImpl.OnConsumeItemsListener listener) {
        List<ConcurrentWork> workList = new ArrayList<>();
        for (net.zalvovan.m.billing.raven.Purchase purchase : purchases){
            workList.add(getConsumeWork(purchase));
        }

        ConcurrentWorkHelper.waitForAllDone(workList, () -> {
            Log.d(TAG, "[marketConsume] all consume completed");
            listener.onConsumeItems(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), purchases);
        });
    }

    /**
     * Handles purchases that do not match an active request: promotional ones without an order id,
     * and those whose product or profile differs. Subscriptions and products missing from the
     * cache are ignored.
     */
    private void saveExtraPurchase(Purchase purchase) {

        String responseProductId = "";

        if (!purchase.getProducts().isEmpty()) {
            responseProductId = purchase.getProducts().get(0);
        }

        Log.d(TAG, responseProductId);

        ProductDetails skuDetails = getSkuDetails(responseProductId);

        if(skuDetails == null){
            return;
        }
        if(skuDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
            //subscription
            return;
        }

        // inapp
        PurchaseImpl purchaseReturnImpl = new PurchaseImpl(purchase);
        // A transaction id of 0 is replaced by the one stored for this token, or by a newly
        // generated one when none is stored.
        long tid = purchaseReturnImpl.getTransactionId();
        if (tid == 0)
            purchaseReturnImpl.setTransactionId(retriveTransactionID(purchaseReturnImpl));

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetails.getOneTimePurchaseOfferDetails();
        if (offerDetails != null) {
            purchaseReturnImpl.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
            purchaseReturnImpl.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
        }
        purchaseReturnImpl.setItemType("inapp");

        Logger.INSTANCE.d("saveExtraPurchase: " + purchaseReturnImpl.toJSONString());

        // The pre-verify result is only logged. The stored pending entry lets later remain queries
        // reuse this transaction id.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                preVerify(PreVerifyType.AFTER_PURCHASE, purchaseReturnImpl,
                        (iapResult, purchases) -> Log.d(TAG, "saveExtraPurchase consume done."));
                // no break: the purchased case also saves the pending data below.
            case Purchase.PurchaseState.PENDING:
                // As in responsePurchase, ids of 0 or starting with "9" are not stored.
                long tid2 = purchaseReturnImpl.getTransactionId();
                if (tid2 != 0 && !Long.toString(tid2).startsWith("9")) {
                    DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseReturnImpl);
                }
            default:
                break;
        }
    }

    /**
     * Any non-OK response from isFeatureSupported counts as unsupported and is logged at info
     * level.
     */
    private boolean isSupported(String type) {
        BillingResult billingResult = mBillingClient.isFeatureSupported(type);
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            Log.i(TAG, "isSupported() got an error response: " + billingResult);
        }

        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Queries product details for the given ids and caches each one returned. The listener gets
     * RESPONSE_OK with an id-to-details map, or an error with a null map.
     */
    public void skuList(List<String> skuList, String itemType, final SkuListener listener) {

        Log.d(TAG, "[BillingManager] skuList");

        IAPResult iapResult = checkGooglePlayExist();
        if (!iapResult.isSuccess()) {
            listener.onSku(iapResult, null);
            return;
        }

        // Any item type other than the SUBS constant is queried as in-app.
        final String productType = itemType.equals(BillingClient.ProductType.SUBS) ?
                BillingClient.ProductType.SUBS :
                BillingClient.ProductType.INAPP;

        // Empty ids are skipped. For example, ["a", "", "b"] queries only "a" and "b", while a
        // list of only empty ids fails with PARAMETER_INVALIDATE before any market call.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String skuItem : skuList) {
            if (TextUtils.isEmpty(skuItem)) {
                continue;
            }
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(skuItem)
                    .setProductType(productType).build());
        }

        if (productList.isEmpty()) {
            Log.e(TAG, "productList for queryProductDetailsAsync is empty. maybe productId is empty in skuList.");
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), "productList is empty.");
            listener.onSku(iapResult, null);
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList).build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {

                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                        Map<String, ProductDetails> skuMap = null;
                        IAPResult iapResult = null;

                        // Success needs an OK code and at least one product. An OK response that
                        // finds none of the ids is treated as a market error. Ids that were not
                        // found are only logged.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK &&
                                !productDetailsList.isEmpty()) {

                            iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            skuMap = new HashMap<>();
                            for (ProductDetails productDetail : queryProductDetailsResult.getProductDetailsList()) {
                                Log.d(TAG, "[skuList] " + productDetail.toString());
                                addSkuDetails(productDetail);
                                skuMap.put(productDetail.getProductId(), productDetail);
                            }

                            for (UnfetchedProduct unfetchedProduct : queryProductDetailsResult.getUnfetchedProductList()) {
                                Log.d(TAG, "[unfetchedProduct] " + unfetchedProduct.toString());
                            }
                        } else {
                            Log.e(TAG, "onProductDetailsResponse fail");

                            iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                                    billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult));

                            Map<String, Object> eventParams = new HashMap<>();
                            eventParams.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                            eventParams.put("resultMessage", billingResult.getDebugMessage());
                            eventParams.put("skuType", productType);
                            eventParams.put("skus", TextUtils.join(",", skuList));
                            Logger.INSTANCE.e("[skuList] onProductDetailsResponse fail - " + billingResult.getResponseCode(),
                                    "IAP_SKU_MARKET_ERROR", eventParams);
                        }
                        listener.onSku(iapResult, skuMap);
                    }
                });
    }

    /**
     * Stores the request and listener, then either launches a subscription flow or first clears
     * unconsumed purchases of the same one-time product. The result arrives later through
     * onPurchasesUpdated or one of the error callbacks.
     */
    public void purchase(final Activity activity, PurchaseData purchaseData, PurchaseListener listener) {
        Log.d(TAG, "[BillingManager] purchase");

        // The listener is called directly here because it is not stored yet, so sendCallback would
        // not reach it.
        IAPResult iapResult = checkGooglePlayExist();
        if (!iapResult.isSuccess()) {
            listener.onPurchase(iapResult,
                    new PurchaseImpl(purchaseData.getTransactionId(), purchaseData.getProductId()));
            return;
        }

        // These must be set before any async step, since every later error path and
        // onPurchasesUpdated read them.
        this.purchaseListener = listener;
        this.purchaseData = purchaseData;

        if (purchaseData.getKindType().equalsIgnoreCase("S")) {
            if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                Log.e(TAG, "not supported subscriptions");

                PurchaseImpl purchaseImpl =
                    new PurchaseImpl(purchaseData.getTransactionId(), purchaseData.getProductId());

                sendCallback(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                        BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingResponseCode.FEATURE_NOT_SUPPORTED))
                        , purchaseImpl);
                return;
            }

            // A subscription is requested by its market group id, not by its product id.
            requestPurchase(activity, BillingClient.ProductType.SUBS, purchaseData.getMarketGroupId(), purchaseData);
        } else {
            // 구매 전 미소비 내역 조회
            queryPurchasesInapp(purchaseData.getProductId(), (iapResult1, purchases) -> {
                // This runs BEFORE_PURCHASE pre-verification and consumes leftover PURCHASED items
                // of the same product, so the product can be bought again. Only a
                // BILL_VERIFY_ERROR stops the purchase; other query errors still let the billing
                // flow start.
                Log.d(TAG, "[purchase] queryPurchasesInapp: " + iapResult1.toString());

                if (iapResult1.getResponse() == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                    sendCallback(iapResult1, null);
                } else {
                    requestPurchase(activity, BillingClient.ProductType.INAPP, purchaseData.getProductId(), purchaseData);
                }
            });
        }
    }

    /**
     * Fetches details for the single product, caches them, and launches the billing flow on the UI
     * thread for the first entry whose id matches. It reports MARKET_ERROR if the query fails and
     * ITEM_INVALIDATE if no entry matches.
     */
    private void requestPurchase(Activity activity, String productType, String productId, PurchaseData purchaseData) {
        Log.d(TAG, "[purchase] requestPurchase: "+productType +" / " + productId + " / "+purchaseData.toJSONString());

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType).build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList).build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult1, productDetailsResult) -> {
            PurchaseImpl purchaseReturnImpl = new PurchaseImpl(purchaseData.getTransactionId(), purchaseData.getProductId());

            if (billingResult1.getResponseCode() != BillingResponseCode.OK) {
                Log.e(TAG, "querySkuDetailsAsync fail");

                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("resultCode", Integer.toString(billingResult1.getResponseCode()));
                eventParams.put("resultMessage", billingResult1.getDebugMessage());
                eventParams.put("skuType", productType);
                eventParams.put("skus", productId);
                Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - "+ billingResult1.getResponseCode(),
                        "IAP_SKU_MARKET_ERROR", eventParams);

                sendCallback(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                        billingResult1.getResponseCode(), getErrorMessageFromGoogle(billingResult1.getResponseCode())), purchaseReturnImpl);
                return;
            }

            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();

            if (!productDetailsList.isEmpty()) {
                for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                    Log.d(TAG, "[purchase] " + productDetails.toString());
                    addSkuDetails(productDetails);

                    // 유저가 required 한 productId와 마켓에서 반환된 productId 비교
                    if (!productDetails.getProductId().equals(productId)) {
                        continue;
                    }

                    // Each loop pass that reaches this point builds params for the matching
                    // product only, and the method returns after the first launch.
                    BillingFlowParams.Builder billingFlowParamsBuilder =
                        BillingFlowParams.newBuilder();

                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails);

                    // obfuscatedAccountId
                    String obfuscatedAccountId = encrypt(SessionImpl.getInstance().getPlayerID());
                    // The player id is encrypted with AES before use. It is sent only when
                    // encryption succeeded and the result is 1 to 64 characters long; otherwise
                    // the flow starts without an account id.
                    if (isAvailableObfuscatedValue(obfuscatedAccountId)) {
                        billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
                        Log.d(TAG, "[purchase-obfuscatedAccountId] "+obfuscatedAccountId);
                    }

                    // obfuscatedProfileId
                    String obfuscatedProfileId = purchaseData.getProfileId();
                    if (isAvailableObfuscatedValue(obfuscatedProfileId)) {
                        billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
                        Log.d(TAG, "[purchase-obfuscatedProfileId] "+obfuscatedProfileId);
                    }

                    // subscribe
                    if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)
                            && productDetails.getSubscriptionOfferDetails() != null) {
                        // A subscription is always bought with its first offer token.
                        productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }

                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(productDetailsParamsBuilder.build());

                    billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);

                    BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

                    // launchBillingFlow runs on the activity's UI thread. Its result is delivered
                    // to onPurchasesUpdated, not to this callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        }
                    });
                    return;
                }
            }

            // Reached when the market returned no products or none whose id equals the requested
            // one.
            Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("resultCode", Integer.toString(billingResult1.getResponseCode()));
            eventParams.put("resultMessage", billingResult1.getDebugMessage());
            eventParams.put("transactionId", Long.toString(purchaseReturnImpl.getTransactionId()));
            eventParams.put("productId", purchaseReturnImpl.getProductId());
            Logger.INSTANCE.e("[purchase] querySkuDetailsAsync fail - "+ billingResult1.getResponseCode(),
                    "IAP_PURCHASE_INVALID_PRODUCT_ERROR", eventParams);

            sendCallback(new IAPResult(IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(),
                    "The item is invalid."), purchaseReturnImpl);
        });
    }

    /**
     * @remarks 인앱 미소비 구매 내역 조회
     */
    public void getRemainTransactions(final List<net.zalvovan.m.billing.raven.Purchase> remainPurchasesFromServer, final QueryPurchasesFinishedListener listener) {
        // Lists leftover one-time purchases in remain mode of queryPurchasesInapp, merged with the
        // server list and saved transactions. The listener always receives a non-null list.
        Log.d(TAG, "[BillingManager] getRemainTransactions");

        IAPResult iapResult = checkGooglePlayExist();
        if (!iapResult.isSuccess()) {
            listener.onQueryPurchasesFinished(iapResult, new ArrayList<>());
            return;
        }

        queryPurchasesInapp(remainPurchasesFromServer, (iapResult1, marketPurchases) -> {
            List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<>();
            if (marketPurchases != null && !marketPurchases.isEmpty())
                purchases.addAll(marketPurchases);

            listener.onQueryPurchasesFinished(iapResult1, purchases);
        });
    }

    /**
     * 중복된 구매 아이템을 제거하는 함수
     *
     * @param originPurchases 중복 제거 대상 리스트
     *
     * transactionIdOnMarket이 있으면 그 값으로, 없으면 purchaseToken으로 중복을 판단한다.
     *
     * (본 함수는 마켓 소비를 진행 하지 않습니다.)
     */
    public List<net.zalvovan.m.billing.raven.Purchase> getDeduplicatedPurchaseList(List<net.zalvovan.m.billing.raven.Purchase> originPurchases) {
        Log.d(TAG, "[getDeduplicatedPurchaseList]");

        // A purchase with an order id is kept when that order id is new, and its token is
        // recorded. Without an order id, it is kept only when its token is new. For example,
        // [A(order X, token t1), B(order X, token t2), C(no order, token t1)] keeps only A. B
        // repeats X, and C repeats t1 recorded from A. The first entry with a key wins, so input
        // order decides which copy survives.
        List<net.zalvovan.m.billing.raven.Purchase> targetPurchases = new ArrayList<>();
        Set<String> tokenSet = new HashSet<>();
        Set<String> marketTidSet = new HashSet<>();

        for (net.zalvovan.m.billing.raven.Purchase purchase : originPurchases) {
            Log.d(TAG, "-- tid: "+purchase.getTransactionId() + ", marketTid: "+purchase.getTransactionIdOnMarket()
                    + ", purchaseToken: "+purchase.getToken());

            String purchaseToken = purchase.getToken();
            String orderId = purchase.getTransactionIdOnMarket();

            if (!TextUtils.isEmpty(orderId)) {
                if (marketTidSet.add(orderId)) {
                    targetPurchases.add(purchase);
                    if (!TextUtils.isEmpty(purchaseToken)) {
                        tokenSet.add(purchaseToken);
                    }
                }
            } else if (tokenSet.add(purchaseToken)) {
                targetPurchases.add(purchase);
            }
        }

        return targetPurchases;
    }

    /**
     * @remarks 인앱 메세지
     */
    public void showInAppMessage(OnShowInAppMessageListener listener) {
        Log.d(TAG, "[BillingManager] showInAppMessage");

        // Without a current activity, nothing can be shown, and the caller gets
        // PARAMETER_INVALIDATE with response code 0.
        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            listener.onResult(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), 0, null);
            return;
        }

        IAPResult iapResult = checkGooglePlayExist();
        if (!iapResult.isSuccess()) {
            listener.onResult(iapResult, 0, null);
            return;
        }

        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build();

        // The listener is called once. Either the 5-second timeout reports RESPONSE_OK with code 0
        // and no token, or the market response reports its own code and token. The AtomicBoolean
        // lets only the first of the two through.
        AtomicBoolean isTimeout = new AtomicBoolean(false);
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        Runnable timeoutRunnable = () -> {
            if (isTimeout.compareAndSet(false, true)) {
                Log.d(TAG, "[showInAppMessages] timeout - billing service may be disconnected.");
                listener.onResult(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), 0, null);
            }
        };

        timeoutHandler.postDelayed(timeoutRunnable, 5000);

        mBillingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(@NonNull InAppMessageResult inAppMessageResult) {
                timeoutHandler.removeCallbacks(timeoutRunnable);   // Handler에 등록된 실행 취소

                // 응답이 타임아웃 후에 도착한 경우 처리하지 않음
                if (!isTimeout.compareAndSet(false, true)) {
                    // Reached when the timeout already reported, so this late response is dropped.
                    return;
                }

                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                listener.onResult(iapResult, inAppMessageResult.getResponseCode(), inAppMessageResult.getPurchaseToken());
            }
        });
    }

    /**
     * @remarks 구독 상품 acknowledge
     */
    public void acknowledgeItem(String purchaseToken, long transactionId, GooglePlayIAPImpl.OnAcknowledgeItemListener listener) {
        // A null token is sent to the market as an empty string.
        String token = (purchaseToken != null) ? purchaseToken : "";

        Log.d(TAG, "[BillingManager] acknowledgeItem : " + token);

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token).build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                IAPResult iapResult = null;
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.d(TAG, "market acknowledge success");
                    iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    Logger.INSTANCE.d("[subscribe acknowledge] success: "+iapResult);
                } else if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_UNAVAILABLE) {
                    // SERVICE_UNAVAILABLE is also reported as RESPONSE_OK, like OK, so the
                    // listener cannot tell the two apart. Only the remaining codes are logged as
                    // failures and passed on with the market code.
                    Log.d(TAG, "market acknowledge already success");
                    iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    Logger.INSTANCE.d("[subscribe acknowledge] already success: "+iapResult);
                } else {
                    Log.d(TAG, "market acknowledge fail - " + billingResult.getResponseCode());
                    iapResult = new IAPResult(billingResult.getResponseCode(), billingResult.getDebugMessage());

                    Map<String, Object> eventParams = new HashMap<>();
                    eventParams.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    eventParams.put("resultMessage", billingResult.getDebugMessage());
                    eventParams.put("transactionId", transactionId);
                    eventParams.put("purchaseToken", token);
                    Logger.INSTANCE.e("[subscribe acknowledge] fail - "+ billingResult.getResponseCode(),
                            "IAP_ACKNOWLEDGE_MARKET_ERROR", eventParams);
                }

                listener.onAcknowledgeItem(iapResult);
            }
        });
    }

    /**
     * @remarks 구독 구매 내역 조회
     */
    public void getSubsRemainTransactions(final boolean checkAcknowledge, final QueryPurchasesFinishedListener listener) {
        // Runs the subscription query and copies its result into a new list, so the listener never
        // receives null.
        Log.d(TAG, "[BillingManager] getSubsRemainTransactions : " + checkAcknowledge);

        IAPResult iapResult = checkGooglePlayExist();
        if (!iapResult.isSuccess()) {
            listener.onQueryPurchasesFinished(iapResult, new ArrayList<>());
            return;
        }

        queryPurchasesSubscription(checkAcknowledge, new QueryPurchasesFinishedListener() {
            @Override
            public void onQueryPurchasesFinished(IAPResult iapResult, List<net.zalvovan.m.billing.raven.Purchase> purchases) {
                List<net.zalvovan.m.billing.raven.Purchase> targetQueryPurchasesSubscription = new ArrayList<>();
                if (purchases != null && !purchases.isEmpty())
                    targetQueryPurchasesSubscription.addAll(purchases);

                listener.onQueryPurchasesFinished(iapResult, targetQueryPurchasesSubscription);
            }
        });
    }

    /**
     * With checkAcknowledge true, only unacknowledged subscriptions are returned. Each is turned
     * into a PurchaseImpl with market price data, and details missing from the cache are fetched
     * first.
     */
    private void queryPurchasesSubscription(boolean checkAcknowledge, QueryPurchasesFinishedListener listener) {
        long startTime = System.currentTimeMillis();

        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Log.i(TAG, "Querying purchases (type:SUBS) elapsed time: "
                                + (System.currentTimeMillis() - startTime) + "ms");
                        Log.i(TAG, "queryPurchasesSubscription size: " + list.size());

                        // On a market error, the listener gets MARKET_ERROR with the market code
                        // and message, and an empty list.
                        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                            // Handle the error.
                            Log.e(TAG, "queryPurchasesAsync(type:SUBS) fail");

                            Map<String, Object> eventParams = new HashMap<>();
                            eventParams.put("resultCode", billingResult.getResponseCode());
                            eventParams.put("resultMessage", billingResult.getDebugMessage());
                            eventParams.put("skuType", BillingClient.ProductType.SUBS);
                            Logger.INSTANCE.e("market queryPurchasesAsync(type:SUBS) fail - " + billingResult.getResponseCode(),
                                    "IAP_REMAIN_MARKET_ERROR", eventParams);

                            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                                    billingResult.getResponseCode(), billingResult.getDebugMessage());
                            listener.onQueryPurchasesFinished(iapResult, new ArrayList<>());
                            return;
                        }

                        if (list.isEmpty()) {
                            listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK),
                                    new ArrayList<>());
                            return;
                        }

                        boolean needToQuerySkuFromMarket = false;
                        ArrayList<Purchase> targetQueryPurchasesSubscription = new ArrayList<>();
                        ArrayList<String> productIdList = new ArrayList<>();

                        for (Purchase purchase : list) {
                            Log.i(TAG, "queryPurchasesSubscription: " + purchase.toString());

                            // For example, with checkAcknowledge true, an acknowledged purchase is
                            // dropped and an unacknowledged one is kept. With false, both are
                            // kept.
                            if (checkAcknowledge && purchase.isAcknowledged()) {
                                continue;
                            }

                            targetQueryPurchasesSubscription.add(purchase);

                            String productId = "";

                            if (!purchase.getProducts().isEmpty()) {
                                productId = purchase.getProducts().get(0);
                            }

                            productIdList.add(productId);

                            // A single product missing from the cache is enough to refetch details
                            // for all kept products.
                            if (getSkuDetails(productId) == null) {
                                needToQuerySkuFromMarket = true;
                            }
                        }

                        Log.i(TAG, "isQueryForUnacknowledged = " + checkAcknowledge +
                                " / targetQueryPurchasesSubscription size: " + targetQueryPurchasesSubscription.size());

                        if (targetQueryPurchasesSubscription.isEmpty()) {
                            listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK),
                                    new ArrayList<>());
                            return;
                        }

                        // If details were fetched, a skuList failure yields an empty list with
                        // that failure result. A product the market did not return still gets a
                        // PurchaseImpl, only without price data.
                        boolean finalNeedToQuerySkuFromMarket = needToQuerySkuFromMarket;
                        if (finalNeedToQuerySkuFromMarket) {
                            Log.i(TAG, "needToQuerySkuFromMarket = true : Request productDetails from market");

                            skuList(productIdList, BillingClient.ProductType.SUBS, new SkuListener() {
                                @Override
                                public void onSku(IAPResult result, Map<String, ProductDetails> skuMap) {

                                    ArrayList<net.zalvovan.m.billing.raven.Purchase> list1 = new ArrayList<>();

                                    if (result.isSuccess()) {

                                        for (Purchase purchase : targetQueryPurchasesSubscription) {
                                            String productId = "";

                                            if (!purchase.getProducts().isEmpty()) {
                                                productId = purchase.getProducts().get(0);
                                            }

                                            ProductDetails productDetails = skuMap.get(productId);
                                            if (productDetails != null) {
                                                addSkuDetails(productDetails);
                                            }

                                            list1.add(getSubsPurchaseImplWithProductDetails(productId, purchase, productDetails));
                                        }
                                    }

                                    if (listener != null) {
                                        listener.onQueryPurchasesFinished(result, list1);
                                    }
                                }
                            });
                        } else {
                            // Here every kept product was found in the cache, so no market call is
                            // made.
                            Log.i(TAG, "needToQuerySkuFromMarket = false : Use cached productDetails");

                            List<net.zalvovan.m.billing.raven.Purchase> purchaseList = new ArrayList<>();

                            for (Purchase purchase : targetQueryPurchasesSubscription) {
                                String productId = "";

                                if (!purchase.getProducts().isEmpty()) {
                                    productId = purchase.getProducts().get(0);
                                }

                                ProductDetails productDetails = getSkuDetails(productId);

                                purchaseList.add(getSubsPurchaseImplWithProductDetails(productId, purchase, productDetails));
                            }

                            if (listener != null) {
                                listener.onQueryPurchasesFinished(new IAPResult(
                                        IAPResult.IAPResponse.RESPONSE_OK), purchaseList);
                            }
                        }
                    }
                });
    }

    /**
     * Market data is added only when details exist. Without details the item keeps the fields
     * PurchaseImpl takes from the Purchase, with item type SUBS.
     */
    private PurchaseImpl getSubsPurchaseImplWithProductDetails(String productId, Purchase purchase, ProductDetails productDetails) {
        PurchaseImpl purchaseReturnImpl = new PurchaseImpl(purchase);
        purchaseReturnImpl.setItemType(BillingClient.ProductType.SUBS);

        if (productDetails != null) {
            Log.i(TAG, "getSubsPurchaseImplWithProductDetails : " + productDetails);
            // When details exist, the market product id becomes the market group id and the first
            // offer's base plan id becomes the product id. This is the pairing that
            // responsePurchase checks in the other direction.
            purchaseReturnImpl.setMarketGroupId(productId);

            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();

            if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails offerDetails = offerDetailsList.get(0);
                if (offerDetails != null) {
                    // Price and currency come from the first pricing phase of the first offer. For
                    // an offer that starts with a trial phase, the first phase's price is used.
                    purchaseReturnImpl.setProductId(offerDetails.getBasePlanId());
                    List<ProductDetails.PricingPhase> phaseList =
                            offerDetails.getPricingPhases().getPricingPhaseList();
                    if (!phaseList.isEmpty()) {
                        ProductDetails.PricingPhase item = phaseList.get(0);
                        purchaseReturnImpl.setCurrencyCodeOnMarket(item.getPriceCurrencyCode());
                        purchaseReturnImpl.setAmountMicrosOnMarket(item.getPriceAmountMicros());
                    }
                }
            }
        }

        return purchaseReturnImpl;
    }

    /**
     * Remain mode: no product filter, merged with the server list and saved transactions, verified
     * as REMAIN_TRANSACTIONS.
     */
    private void queryPurchasesInapp(List<net.zalvovan.m.billing.raven.Purchase> remainPurchasesFromServer, final QueryPurchasesFinishedListener listener) {
        queryPurchasesInapp(null, remainPurchasesFromServer, listener);
    }

    /**
     * Purchase mode: only PURCHASED items of this product are verified, as BEFORE_PURCHASE, before
     * a new purchase starts.
     */
    private void queryPurchasesInapp(String purchaseProductId, final QueryPurchasesFinishedListener listener) {
        queryPurchasesInapp(purchaseProductId, null, listener);
    }

    private void queryPurchasesInapp(String purchaseProductId, final List<net.zalvovan.m.billing.raven.Purchase> remainPurchasesFromServer, final QueryPurchasesFinishedListener listener) {
        // A null or empty product id selects remain mode.
        boolean isQueryPurchasesForPurchase = !TextUtils.isEmpty(purchaseProductId);
        long startTime = System.currentTimeMillis();

        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Log.i(TAG, "Querying purchases (type:INAPP) elapsed time: "
                                + (System.currentTimeMillis() - startTime) + "ms");

                        // A market error ends both modes with MARKET_ERROR and an empty list,
                        // before any pre-verification.
                        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                            // Handle the error.
                            Log.e(TAG, "queryPurchasesAsync(type:INAPP) fail");

                            Map<String, Object> eventParams = new HashMap<>();
                            eventParams.put("resultCode", billingResult.getResponseCode());
                            eventParams.put("resultMessage", billingResult.getDebugMessage());
                            eventParams.put("skuType", BillingClient.ProductType.INAPP);
                            Logger.INSTANCE.e("market queryPurchasesAsync(type:INAPP) fail - " + billingResult.getResponseCode(),
                                    "IAP_REMAIN_MARKET_ERROR", eventParams);

                            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                                    billingResult.getResponseCode(), billingResult.getDebugMessage());
                            listener.onQueryPurchasesFinished(iapResult, new ArrayList<>());
                            return;
                        }

                        Log.d(TAG, "[remainPurchase size] fromMarket: " + list.size());

                        Context context = ActivityManager.getInstance().getApplicationContext();
                        List<net.zalvovan.m.billing.raven.Purchase> _remainPurchases = new ArrayList<>();

                        // Builds a PurchaseImpl for each market purchase with cached price data,
                        // restores transaction ids, and applies the pending-purchase rules before
                        // the mode filter.
                        if (!list.isEmpty()) {
                            Map<String, Long> pendingPurchaseMap = new HashMap<>();

                            for (Purchase purchase : list) {
                                Log.d(TAG, purchase.getOriginalJson());

                                PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);
                                purchaseImpl.setItemType(BillingClient.ProductType.INAPP);

                                String productId = "";

                                if (!purchase.getProducts().isEmpty()) {
                                    productId = purchase.getProducts().get(0);
                                }

                                ProductDetails productDetails = getSkuDetails(productId);
                                if (productDetails != null) {
                                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

                                    if (offerDetails != null) {
                                        purchaseImpl.setCurrencyCodeOnMarket(offerDetails.getPriceCurrencyCode());
                                        purchaseImpl.setAmountMicrosOnMarket(offerDetails.getPriceAmountMicros());
                                    }
                                }

                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    Log.d(TAG, "purchaseState is not PURCHASED. state: " + purchase.getPurchaseState());

                                    // The saved transaction id of each non-PURCHASED purchase is
                                    // collected by token. The map is saved after the loop, so only
                                    // pending purchases that already had a stored id are written
                                    // back.
                                    long savedTid = DataManager.findInappPendingPurchase(context, purchaseImpl.getToken());

                                    if (savedTid != 0) {
                                        pendingPurchaseMap.put(purchaseImpl.getToken(), savedTid);
                                    }

                                    // 펜딩 거래 스킵 요청 처리
                                    boolean isSkipPendingReq = Boolean.parseBoolean(SessionImpl.getInstance().getUrl("iapRemainPendingResult"));

                                    // Pending purchases are dropped here and only logged, unless
                                    // the session value iapRemainPendingResult parses as true.
                                    // Boolean.parseBoolean gives false for null or any other text.
                                    if (!isSkipPendingReq) {
                                        Log.d(TAG, "Pending transaction is skipped.");

                                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                        List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<>();
                                        purchases.add(purchaseImpl);
                                        LogManager.sendGetRemainLog(iapResult, purchases);
                                        continue;
                                    }
                                }

                                // An id of 0 is replaced by the saved one for this token, or by a
                                // generated one. Later pre-verification then always sends a
                                // non-zero id.
                                long serverTransactionId = purchaseImpl.getTransactionId();
                                if (serverTransactionId == 0) {
                                    serverTransactionId = retriveTransactionID(purchaseImpl);
                                    purchaseImpl.setTransactionId(serverTransactionId);
                                }

                                Logger.INSTANCE.d("queryPurchasesInapp: " + purchaseImpl.toJSONString());

                                // In purchase mode an item must match the product and be
                                // PURCHASED. For example, a pending purchase of the same product
                                // passes the step above but is not verified here.
                                if (isQueryPurchasesForPurchase) {
                                    if (purchaseProductId.equals(purchaseImpl.getProductId())
                                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        _remainPurchases.add(purchaseImpl);
                                    }

                                    continue;
                                }

                                _remainPurchases.add(purchaseImpl);
                            }

                            // save pending purchase.
                            DataManager.saveInappPendingPurchases(context, pendingPurchaseMap);
                        }

                        List<net.zalvovan.m.billing.raven.Purchase> preVerifyList = new ArrayList<>();
                        List<net.zalvovan.m.billing.raven.Purchase> remainPurchases = new ArrayList<>();

                        if (isQueryPurchasesForPurchase) {
                            // 구매 요청한 마켓 미소비 건수.
                            preVerifyList.addAll(_remainPurchases);
                        } else {
                            // 저장된 트랜잭션과 서버 미소비 내역을 합쳐 remainPurchases 구성.
                            List<net.zalvovan.m.billing.raven.Purchase> remainPurchasesFromDB = DataManager.loadTransactions(context);
                            // Server entries are listed before saved ones, so deduplication keeps
                            // the server copy when both share an order id or token.
                            Log.d(TAG, "[remainPurchase size] saved: "+remainPurchasesFromDB.size()
                                    + ", fromMarketWithFiltered: "+_remainPurchases.size()
                                    + ", fromServer: "+ (remainPurchasesFromServer != null ? remainPurchasesFromServer.size() : 0));

                            if (remainPurchasesFromServer != null) {
                                List<net.zalvovan.m.billing.raven.Purchase> allPurchases = new ArrayList<>();
                                allPurchases.addAll(remainPurchasesFromServer);
                                allPurchases.addAll(remainPurchasesFromDB);
                                remainPurchases.addAll(getDeduplicatedPurchaseList(allPurchases));
                            } else {
                                remainPurchases.addAll(remainPurchasesFromDB);
                            }

                            if (!remainPurchases.isEmpty()) {
                                // 마켓에서 조회되었지만 이미 preVerify된 내역이 있는 경우, TID만 변경해서 저장하고 preVerify 대상에서 제외.
                                for (net.zalvovan.m.billing.raven.Purchase _remainPurchase : _remainPurchases) {
                                    // A market purchase that matches, by order id, an already
                                    // pre-verified remain entry takes that entry's transaction id
                                    // and is re-saved instead of being verified again. Each
                                    // remaining one is pre-verified.
                                    boolean isAlreadySaved = false;

                                    for (net.zalvovan.m.billing.raven.Purchase remainPurchase : remainPurchases) {
                                        // getTransactionIdOnMarket is called on the market
                                        // purchase without a null check, so every market purchase
                                        // that reaches this point needs an order id.
                                        if (remainPurchase.isPreVerified() && _remainPurchase.getTransactionIdOnMarket().equals(remainPurchase.getTransactionIdOnMarket())) {
                                            Log.d(TAG, "[remainPurchase] already preVerified, it will be market consume after client consume.: "+_remainPurchase.toJSONString());
                                            isAlreadySaved = true;

                                            _remainPurchase.setTransactionId(remainPurchase.getTransactionId());
                                            saveTransaction(_remainPurchase);
                                            break;
                                        }
                                    }

                                    if (!isAlreadySaved) {
                                        preVerifyList.add(_remainPurchase);
                                    }
                                }
                            } else {
                                preVerifyList.addAll(_remainPurchases);
                            }
                        }

                        // Pre-verification runs only when something is left to verify. Otherwise
                        // the caller gets RESPONSE_OK with the merged remain list; in purchase
                        // mode that list is empty.
                        if (!preVerifyList.isEmpty()) {
                            PreVerifyType preVerifyType = isQueryPurchasesForPurchase ?
                                    PreVerifyType.BEFORE_PURCHASE : PreVerifyType.REMAIN_TRANSACTIONS;
                            preVerify(preVerifyType, preVerifyList, (res, marketConsumePurchases) -> {
                                // The verified and consumed items come first, followed by all
                                // remain entries from server and storage. The pre-verify result
                                // code is passed to the caller unchanged.
                                marketConsumePurchases.addAll(remainPurchases);
                                listener.onQueryPurchasesFinished(res, marketConsumePurchases);
                            });
                        } else {
                            Log.d(TAG, "[remainPurchase] preVerifyList is empty");
                            listener.onQueryPurchasesFinished(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK),
                                    remainPurchases);
                        }
                    }
                });
    }

    /**
     * Wraps one consume call as a ConcurrentWork that calls finish() once consume reports
     * completion through onConsumed.
     */
    private ConcurrentWork getConsumeWork(net.zalvovan.m.billing.raven.Purchase purchase) {
        return new ConcurrentWork(){

            @Override
            public void run() {
                consume(purchase, new ConsumeListener() {
                    @Override
                    public void onConsumed() {
                        finish();
                    }
                });
            }
        };
    }

    /**
     * Consume 진행한다.
     *
     * @param purchase consume 진행할 purchaseImpl
     * @param listener callback
     */
    private void consume(net.zalvovan.m.billing.raven.Purchase purchase, final ConsumeListener listener) {
        // Each path, including skipped and failed ones, ends by calling onConsumed exactly once.
        // marketConsume depends on this to complete.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "pending transaction. skip market consume.");
            listener.onConsumed();
            return;
        }

        // Without a token there is nothing to consume, so the purchase counts as done without a
        // market call.
        if (TextUtils.isEmpty(purchase.getToken())) {
            Log.d(TAG, "purchase token is empty. skip market consume.");
            listener.onConsumed();
            return;
        }

        Log.d(TAG, "market consume - " + purchase.getToken());

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getToken()).build();

        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String token) {
                IAPResult iapResult = null;

                // ITEM_NOT_OWNED is treated as an earlier consume that already succeeded. Other
                // non-OK codes become a result built from the market code and are logged as an
                // event.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.d(TAG, "market consume success");
                    iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    Logger.INSTANCE.d("[purchase consume] success: "+iapResult);
                } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_NOT_OWNED) {
                    Log.d(TAG, "market consume already success");
                    iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK.getResponse(), "Already consumed");
                    Logger.INSTANCE.d("[purchase consume] already success: "+iapResult);
                } else {
                    Log.d(TAG, "market consume fail - " + billingResult);
                    iapResult = new IAPResult(billingResult.getResponseCode(), billingResult.getDebugMessage());

                    Map<String, Object> eventParams = new HashMap<>();
                    eventParams.put("resultCode", Integer.toString(billingResult.getResponseCode()));
                    eventParams.put("resultMessage", billingResult.getDebugMessage());
                    eventParams.put("transactionId", Long.toString(purchase.getTransactionId()));
                    eventParams.put("purchaseToken", purchase.getToken());
                    Logger.INSTANCE.e("[purchase consume] fail: "+ billingResult.getResponseCode(),
                            "IAP_ACKNOWLEDGE_MARKET_ERROR", eventParams);
                }

                // ignore already consumed error.
                if (billingResult.getResponseCode() != BillingResponseCode.ITEM_NOT_OWNED) {
                    LogManager.sendMarketConsumeOrSubAcknowledgeLog(purchase, iapResult.getResponse(), iapResult.getDetailCode());
                }
                // The listener is told that this purchase is finished whatever the outcome, so one
                // failed consume never blocks the others.
                listener.onConsumed();
            }
        });
    }

    /**
     * 트랜잭션 정보를 저장
     *
     * @param purchase 저장할 purchase info
     */
    private void saveTransaction(net.zalvovan.m.billing.raven.Purchase purchase) {
        // Saves the purchase as pre-verified and replaces any saved entry with the same token.
        // Without an application context or a purchase, nothing is saved.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null || purchase == null) {
            Log.d(TAG, "fail to save transaction");
            return;
        }

        // 같은 토큰으로 저장된 내역이 있으면 그 transactionId를 이어받고, 기존 내역은 삭제
        List<net.zalvovan.m.billing.raven.Purchase> savedTransactions = DataManager.loadTransactions(context);
        // An entry saved earlier with the same token passes its transaction id to the purchase
        // being saved, unless that id is 0 or starts with "9". For example, a saved 5001 replaces
        // the new id, while a saved 9001 does not.
        if (!savedTransactions.isEmpty()) {
            List<net.zalvovan.m.billing.raven.Purchase> removedTransactions = new ArrayList<>();

            for(net.zalvovan.m.billing.raven.Purchase pendingPurchase : savedTransactions){
                String savedToken = pendingPurchase.getToken();
                if(TextUtils.equals(savedToken, purchase.getToken())){
                    Log.d(TAG, "already saved token: "+savedToken);

                    long pendingTransactionId = pendingPurchase.getTransactionId();
                    if (pendingTransactionId != 0 && !Long.toString(pendingTransactionId).startsWith("9")) {
                        Log.d(TAG, "update transactionId from saved purchase transactionId: "+pendingTransactionId);
                        purchase.setTransactionId(pendingTransactionId);
                    }
                    // Every saved entry with the same token is removed, whether or not its id was
                    // taken over, so each token is kept once.
                    removedTransactions.add(pendingPurchase);
                }
            }

            if (!removedTransactions.isEmpty()) {
                DataManager.removeTransactions(context,removedTransactions);
            }
        }

        // The flag is set on the passed object itself, so callers holding it also see it as
        // pre-verified.
        purchase.setPreVerified(true); // set preVerified flag (preVerify completed)
        try {
            DataManager.saveTransaction(context, purchase);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "save transaction");
    }

    /**
     * Sku Details 조회를 위한 interface.
     */
    public interface SkuListener {
        /**
         * skuMap is null when the result is not a success.
         */
        void onSku(IAPResult iapResult, Map<String, ProductDetails> skuMap);
    }

    /**
     * Purchase 결과 반환을 위한 interface.
     */
    public interface PurchaseListener {
        /**
         * purchase may be null, for example when the result reports a pre-verification error
         * before the billing flow or a purchase update without any purchase.
         */
        void onPurchase(IAPResult iapResult, net.zalvovan.m.billing.raven.Purchase purchase);
    }

    /**
     * 구매 내역 정보 조회 callback interface.
     */
    public interface QueryPurchasesFinishedListener {
        /**
         * Callers in this class always pass a non-null list, empty on errors.
         */
        void onQueryPurchasesFinished(IAPResult iapResult, List<net.zalvovan.m.billing.raven.Purchase> purchases);
    }

    /**
     * PreVerify 타입
     */
    public enum PreVerifyType {
        /**
         * (0) 단일 구매 전
         */
        BEFORE_PURCHASE(0),
        /**
         * (1) 단일 구매 후
         */
        AFTER_PURCHASE(1),
        /**
         * (2) 미소비 구매 내역 PreVerify (remain)
         */
        REMAIN_TRANSACTIONS(2);

        /**
         * Numeric type passed to LogManager with each pre-verify log.
         */
        final int value;

        PreVerifyType(int value) {
            this.value = value;
        }
    }

    private interface ConsumeListener {
        void onConsumed();
    }

    /**
     * Reads only the in-memory cache and returns null for a product not fetched yet.
     */
    public ProductDetails getSkuDetails(String skuStr) {
        ProductDetails productDetails = mSkuMap.get(skuStr);
        return productDetails;
    }

    /**
     * A later entry for the same product id replaces the earlier one.
     */
    void addSkuDetails(ProductDetails details) {
        mSkuMap.put(details.getProductId(), details);
    }

    /**
     * The market's debug message is preferred. Only when it is empty does the fixed message for
     * the response code apply.
     */
    public String getErrorMessageFromGoogle(BillingResult billingResult) {
        String ret = billingResult.getDebugMessage();

        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        return getErrorMessageFromGoogle(billingResult.getResponseCode());
    }

    /**
     * Maps a response code to a fixed English message. Codes without a case get "Market error
     * occurred".
     */
    public String getErrorMessageFromGoogle(int errorCode) {
        String ret = "";

        switch (errorCode) {
            case BillingResponseCode.OK:
                ret = "Success";
                break;
            case BillingResponseCode.USER_CANCELED:
                ret = "User cancelled";
                break;
            case 2:
                ret = "Service unavailable";
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                ret = "Billing API version is not supported for the type requested";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                ret = "Requested product is not available for purchase";
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                ret = "Invalid arguments provided to the API.";
                break;
            case BillingResponseCode.ERROR:
                ret = "Fatal error during the API action";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                ret = "Failure to purchase since item is already owned";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                ret = "Failure to consume since item is not owned";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                ret = "Requested feature is not supported by Play Store on the current device.";
                break;
            case -1:
                ret = "Play Store service is not connected now - potentially transient state.";
                break;
            case 12:
                ret = "Network error occurred.";
                break;
            default:
                ret = "Market error occurred";
                break;
        }

        return ret;
    }

    private String encrypt(String plainText) {

        // Returns null for an empty input, for a missing key or IV, or when any cipher step
        // throws. requestPurchase then leaves the account id unset.
        if (TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        // Key and IV are Base64 text taken from session values and decoded before use.
        String key = SessionImpl.getInstance().getUrl("iapKey");
        String iv = SessionImpl.getInstance().getUrl("iapIv");
        
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            Log.d(TAG, "Check GMC2 ( iapKey or iapIv )");
            return null;
        }

        try {
            byte[] keyBytes = Base64.decode(key, android.util.Base64.DEFAULT);
            byte[] ivBytes = Base64.decode(iv, android.util.Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            // AES in CBC mode with PKCS5 padding: the output length is the input byte count
            // rounded up to the next 16-byte block.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));

            return Base64.encodeToString(cipher.doFinal(plainText.getBytes()), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 only for a null purchase. Otherwise it gives the id stored for the token, or a new
     * one from Utility when none is stored.
     */
    private long retriveTransactionID(PurchaseImpl purchaseImpl) {

        if (purchaseImpl == null)
            return 0;

        long transactionId = DataManager.findInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseImpl.getToken());
        if (transactionId == 0) {
            // not found case
            transactionId = Utility.generateTransactionId(9);
        }

        return transactionId;
    }

    private boolean isAvailableObfuscatedValue(String data) {
        // Accepts strings of 1 to 64 characters. For example, 64 characters pass and 65 fail, as
        // do null and empty strings.
        if (data != null && !data.isEmpty() && data.length() < 65)
            return true;

        return false;
    }

    private IAPResult checkGooglePlayExist() {
        Activity activity = ActivityManager.getInstance().getActivity();

        // Without a current activity the check cannot run and OK is returned. A failure is
        // returned only when an activity exists and Google Play is missing or disabled.
        if (activity != null && !Utility.isGooglePlayInstalled(activity.getApplicationContext())) {
            Log.e(TAG,"Play store or play services is not exist or disabled.");
            return new IAPResult(IAPResult.IAPResponse.GOOGLE_PLAY_NOT_EXIST.getResponse());
        }

        return new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
    }

    /**
     * Called at each process start. It reads the market's billing country and saves it only when
     * it differs from the stored one; errors are only logged.
     */
    private void syncBillingConfigCountry() {
        mBillingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(),
                new BillingConfigResponseListener() {
                    @Override
                    public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                        BillingConfigRepository repository = BillingConfigRepository.getInstance();

                        if (billingResult.getResponseCode() == BillingResponseCode.OK && billingConfig != null) {
                            String savedCountryCode = repository.getStoreCountry();
                            String newCountryCode = billingConfig.getCountryCode();

                            // For example, a stored country equal to the returned one leaves the
                            // repository untouched, and a different returned code replaces the
                            // stored one.
                            if (savedCountryCode.equals(newCountryCode)) {
                                Log.d(TAG, "onBillingConfigResponse countryCode is not changed : " + newCountryCode);
                                return;
                            }

                            Log.d(TAG, "onBillingConfigResponse countryCode is changed : " + savedCountryCode + " -> " + newCountryCode);
                            repository.updateCountryCode(newCountryCode);
                        } else {
                            Log.d(TAG, "onBillingConfigResponse failed : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                        }
                    }
                });
    }
}
