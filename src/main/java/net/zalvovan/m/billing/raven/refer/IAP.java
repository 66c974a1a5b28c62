/*
 * Exposes the static billing API that game code calls for purchases, consumption, SKU lists,
 * anti-fraud checks, subscriptions and store country, and forwards each request to
 * GooglePlayIAPImpl, SubscriptionImpl, SkuManager or FraudProxy. The same class is also a
 * singleton IRequest plugin. Its session hooks create the store implementation when a session is
 * created and ask for pending transactions once the user is signed in. Most listener-based calls
 * follow one pattern: log the call, check the listener, context or activity and the inputs, report
 * the first failure to the listener synchronously, and otherwise start asynchronous work and
 * return RESPONSE_OK. Results from the delegates are usually re-posted to the current activity's
 * UI thread before the caller's listener is invoked.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.SubscriptionImpl;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetMarketSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetUserSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnShowInAppMessageListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.listener.OnStoreCountryChangeListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;

/**
 * The instance side receives session and activity lifecycle events through IRequest. The static
 * side holds no state of its own. On every call it reads the current activity, the application
 * context and the session values from ActivityManager and SessionImpl, so its results depend on
 * what those hold at that moment.
 */
public class IAP implements IRequest {

    /**
     * Used as the log tag for every log call in this class, and as the module name in the version
     * log sent from onCreatedSession.
     */
    public static final String TAG = "IAP";
    private final static String VERSION = "4.10.1.0.1";

    /**
     * The same value is written to the Android log when the singleton is constructed and sent
     * through LogManager.sendVersionLog when a session is created.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so constructs the IAP, only on the
     * first access to instance. Class initialization runs once, so concurrent first calls all
     * receive the same object.
     */
    private static class IAPImpl {
        static final IAP instance = new IAP();
    }

    /**
     * Get a single instance.
     *
     * @return net.zalvovan.m.billing.raven.refer.IAP
     */
    public static IAP getInstance() {
        // The first call here triggers construction, which includes the version log line and
        // Logger.setMarketContext. Later calls return the existing object.
        return IAPImpl.instance;
    }

    /**
     * Private so that the holder class is the only place an IAP can be created. Because of that,
     * the body below runs at most once per process.
     */
    private IAP() {
        Log.i(TAG, "[Plug-in Version] " + TAG + " : " + getVersion());
        Logger.setMarketContext();
    }

    @Override
    public void onCreatedSession() {
        // Creates the store implementation first, even when there is no current activity. The ID
        // initialization and version logs below are the steps that require an activity.
        GooglePlayIAPImpl.getInstance().createIAP();

        Activity activity = ActivityManager.getInstance().getActivity();
        // Without a current activity, the advertising and app-set ID initialization and both
        // version logs are skipped. Nothing in this class retries them later.
        if (activity != null) {
            Utility.initADID(activity);
            Utility.initAppSetId(activity);

            // Sends two version logs, one for this module and one for the store SDK version
            // reported by GooglePlayIAPImpl. Both are tagged with the game code from
            // configuration.
            LogManager.sendVersionLog(activity, TAG, getVersion(), ConfigurationImpl.getInstance().getGameCode());
            LogManager.sendVersionLog(activity, "IAP_googleplay", GooglePlayIAPImpl.getInstance().getIapSdkVersion(),
                    ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onSignedSession() {
        // Once the user is signed in, GooglePlayIAPImpl is asked to load pending transactions from
        // the server. No listener is involved, so the outcome is not reported to any caller from
        // here.
        GooglePlayIAPImpl.getInstance().getRemainTransactionsFromServer();
    }

    @Override
    public void onUpdatedSession(int sessionState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Get a store type.
     *
     * @return "googleplay"
     */
    public static String getStoreType() {
        // A constant answer. No call to the store implementation is made, so this works before any
        // session exists.
        return "googleplay";
    }

    /**
     * @param listener net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener
     * @return int (IAPResult.IAPResponse = getResponse())
     */
    public static int getRemainTransactions(final OnGetRemainTransactionsListener listener) {
        // Every public API first records the call and its listener via APICalled. It reports the
        // outcome through APICallback on early exits and in asynchronous callbacks alike, so each
        // call's log shows both its start and its result.
        com.zalvovan.Log.APICalled("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                "Parameters\nlistener : " + listener);
        // With no listener there is nobody to notify. The error is only logged, and the
        // PARAMETER_INVALIDATE code is returned to the caller.
        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + iapResult);
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                    iapResult.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The query uses the application context, not the activity. If that context is null, the
        // listener is told synchronously and receives an empty list rather than null, and the same
        // error code is returned.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");

            com.zalvovan.Log.e(TAG,"int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG,"getRemainTransactions_callback " + iapResult);
            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                    iapResult.toString());

            listener.onGetRemainTransactions(iapResult, new ArrayList<>());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The store query runs asynchronously. This wrapper adds only logging, the remain log and
        // the thread switch before the caller's listener sees the result.
        GooglePlayIAPImpl.getInstance().getRemainTransactions(context, new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(final IAPResult iapResult, final List<Purchase> purchases) {
                // The activity is read again when the result arrives instead of being captured at
                // call time, so delivery follows whatever activity is current then. If there is
                // none, the result is neither logged here nor passed to the listener.
                final Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "getRemainTransactions_callback " + iapResult.toString());
                            // The purchase list may be null at this point, so its size is logged
                            // only when it is present.
                            com.zalvovan.Log.d(TAG, "purchases: " + (purchases == null ? "null" : purchases.size()));
                            com.zalvovan.Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                                    iapResult.toString());

                            // The remain log is sent before the caller's listener runs, using the
                            // same result and list the listener receives.
                            LogManager.sendGetRemainLog(iapResult, purchases);
                            listener.onGetRemainTransactions(iapResult, purchases);
                        }
                    });
                }
            }
        });

        // RESPONSE_OK only means the query was started. The actual outcome reaches the caller
        // later through the listener.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * purchase
     *
     * @param purchaseData net.zalvovan.m.billing.raven.refer.PurchaseData
     * @param listener     net.zalvovan.m.billing.raven.listener.OnPurchaseListener
     * @return int (IAPResult.IAPResponse = getResponse())
     */
    public static int purchase(PurchaseData purchaseData, final OnPurchaseListener listener) {
        com.zalvovan.Log.APICalled("int purchase(PurchaseData purchaseData, OnPurchaseListener listener)",
                "Parameters\nlistener : " + listener);
        // Same listener rule as the other APIs: with no listener the call is only logged and the
        // error code is returned, with no callback.
        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int purchase(PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "purchase_callback " + iapResult);
            com.zalvovan.Log.APICallback("int purchase(PurchaseData purchaseData, OnPurchaseListener listener)",
                    iapResult.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // iapResult stays null unless a check fails. The checks run in order and the first failure
        // wins. For example, with no current activity and null purchaseData, the caller is told
        // "Activity is null", not that the purchase data is missing.
        IAPResult iapResult = null;
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else {
            if (purchaseData == null) {
                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
            } else {
                // Only kind type "D" is accepted here; data whose kind type is "S" is rejected
                // here and is meant for subscribe. The comparison calls equals on getKindType's
                // return value.
                if (!purchaseData.getKindType().equals("D")) {
                    iapResult = new IAPResult(IAPResult.DetailResponse.PURCHASE_WRONG_KIND_TYPE);
                } else if (TextUtils.isEmpty(purchaseData.getProfileId())) {
                    iapResult = new IAPResult(IAPResult.DetailResponse.PURCHASE_INITIALIZE_RESPONSE_WRONG_PROFILE_ID);
                } else if (purchaseData.getProfileId().length() > 64) {
                    // profile id longer than 64 characters
                    iapResult = new IAPResult(IAPResult.DetailResponse.PURCHASE_INITIALIZE_RESPONSE_WRONG_PROFILE_ID);
                } else {
                    // A nonzero result stored on the purchase data is treated as a failure. Each
                    // listed code selects a message naming what was wrong with the server response
                    // or its fields. Any other nonzero code falls to the plain
                    // PARAMETER_INVALIDATE result without extra detail.
                    if (purchaseData.getResult() != 0) {
                        switch (purchaseData.getResult()) {
                            case -9000:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData.serverResponse is null.");
                                break;
                            case -9001:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - resCode is null.");
                                break;
                            case -9003:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - applicationId is invalid.");
                                break;
                            case -9005:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productId is invalid.");
                                break;
                            case -9006:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - group info is empty.");
                                break;
                            case -9999:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (PurchaseData.serverResponse).");
                                break;
                            default:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                                break;
                        }
                    } else if (purchaseData.getTransactionId() == 0) {
                        iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - transactionId is empty(0).");
                    }
                }
            }
        }

        // A failed check is delivered synchronously to the listener with a null Purchase. The
        // failure's own response code is returned, which for the DetailResponse results is their
        // code rather than PARAMETER_INVALIDATE.
        if (iapResult != null) {
            com.zalvovan.Log.e(TAG, "int purchase(PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "purchase_callback " + iapResult);
            com.zalvovan.Log.APICallback("int purchase(PurchaseData purchaseData, OnPurchaseListener listener)",
                    iapResult.toString());

            listener.onPurchase(iapResult, null);
            return iapResult.getResponse();
        }

        // The request log is sent only after every check has passed, so rejected calls never
        // produce it.
        LogManager.sendPurchaseRequestLog(activity, purchaseData, "purchase");

        com.zalvovan.Log.d(TAG, "purchase : " + purchaseData.toJSONString());
        Logger.INSTANCE.d("[purchase] purchaseJson: " + purchaseData.toJSONString());
        // The transaction id is passed separately as well as inside purchaseData. The callback
        // below is the only path by which the store's result reaches the caller.
        GooglePlayIAPImpl.getInstance().purchase(activity, purchaseData, purchaseData.getTransactionId(), new OnPurchaseListener() {
            @Override
            public void onPurchase(final IAPResult iapResult, final Purchase purchase) {
                // As in getRemainTransactions, the activity is re-read at callback time. The
                // listener runs on its UI thread only when an activity exists then.
                final Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "purchase_callback " + iapResult.toString());
                            com.zalvovan.Log.APICallback("int purchase(PurchaseData purchaseData, OnPurchaseListener listener)",
                                    iapResult.toString());

                            Logger.INSTANCE.d("[purchase] result: " + iapResult);
                            // The purchase may be null, so its transaction id is logged only when
                            // one is present. The listener receives it unchanged either way.
                            if (purchase != null) {
                                com.zalvovan.Log.i(TAG, Long.toString(purchase.getTransactionId()));
                            }
                            listener.onPurchase(iapResult, purchase);
                        }
                    });
                }
            }
        });

        // RESPONSE_OK here only confirms that the purchase flow was started.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * consume item
     *
     * @param consumeData   net.zalvovan.m.billing.raven.refer.ConsumeData
     * @param listener      net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener
     * @return int (IAPResult.IAPResponse = getResponse())
     */
    public static int consumeItems(ConsumeData consumeData, final OnConsumeItemsListener listener){
        com.zalvovan.Log.APICalled("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                "Parameters\nlistener : " + listener);
        // With no listener there is nowhere to report, so the call is only logged and
        // PARAMETER_INVALIDATE is returned.
        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + iapResult);
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                    iapResult.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // iapResult stays null unless a check fails. The checks run in this order: context, then
        // consumeData, then the result code.
        IAPResult iapResult = null;
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
        } else {
            if (consumeData == null) {
                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData is null.");
            } else {
                // The result code is examined only when isPurchase is true. A non-null consumeData
                // whose isPurchase is false passes validation whatever getResult holds.
                if (consumeData.isPurchase()) {
                    if (consumeData.getResult() != 0) {
                        switch (consumeData.getResult()) {
                            case -9000:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData.serverResponse is null.");
                                break;
                            case -9999:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (ConsumeData.serverResponse).");
                                break;
                            // Codes -8 and -7 share the "Nothing to consume" message. The case is
                            // reported as PARAMETER_INVALIDATE, not success, so callers receive a
                            // failure code when there is nothing to consume.
                            case -8:
                            case -7:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Nothing to consume");
                                break;
                            default:
                                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                                break;
                        }
                    }
                }
            }
        }

        if (iapResult != null) {
            com.zalvovan.Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeItems_callback " + iapResult);
            com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                    iapResult.toString());
            // Validation failures reach the listener synchronously, and the failure's response
            // code is returned.
            listener.onConsumeItems(iapResult);
            return iapResult.getResponse();
        }

        com.zalvovan.Log.d(TAG, "consumeItems");
        // The delegate's listener type also receives the consumed purchase list. That list is used
        // only for the consume log; the caller's listener sees just the IAPResult.
        GooglePlayIAPImpl.getInstance().consumeItems(context, consumeData, new GooglePlayIAPImpl.OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(IAPResult iapResult, List<Purchase> purchases) {
                // This callback is not re-posted to the UI thread and does not depend on a current
                // activity. The caller's listener runs on whatever thread GooglePlayIAPImpl
                // invokes it from.
                com.zalvovan.Log.d(TAG, "consumeItems_callback " + iapResult.toString());
                com.zalvovan.Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                        iapResult.toString());
                LogManager.sendConsumeLog(iapResult, purchases, consumeData);
                listener.onConsumeItems(iapResult);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * @param listener net.zalvovan.m.billing.raven.listener.OnSkuListener
     * @return int (IAPResult.IAPResponse = getResponse())
     */
    public static int skuList(OnSkuListener listener) {
        // Same pattern as the other APIs: log the call, then require a listener and an application
        // context before querying.
        com.zalvovan.Log.APICalled("int skuList(OnSkuListener listener)", "Parameters\nlistener : " + listener);

        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int skuList(OnSkuListener listener) not called");
            com.zalvovan.Log.d(TAG, "skuList_callback " + iapResult);
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)", iapResult.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // A null context is reported synchronously with a null SKU list. getRemainTransactions, by
        // contrast, passes an empty list in the same situation.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");

            com.zalvovan.Log.e(TAG,"int skuList(OnSkuListener listener) not called");
            com.zalvovan.Log.d(TAG,"skuList_callback " + iapResult);
            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)",
                    iapResult.toString());
            listener.onSkuList(iapResult, null);
            return iapResult.getResponse();
        }

        // A fresh, default SkuData is queried, because the caller supplies no filter. Its JSON
        // form is logged before the query is sent.
        SkuData skuData = new SkuData();

        Logger.INSTANCE.d("[skuList] querySkuList: " + skuData.toJSONString());

        // A new SkuManager bound to the application context is created for each call. Nothing is
        // cached between calls here.
        SkuManager skuManager = new SkuManager(context);
        skuManager.querySkuList(skuData, new OnSkuListener() {
            @Override
            public void onSkuList(final IAPResult iapResult, final List<IAPSku> iapSkuList) {
                // The result is delivered on the UI thread of the activity that is current when it
                // arrives. If there is no activity then, the listener is not called.
                final Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "skuList_callback " + iapResult.toString());
                            com.zalvovan.Log.APICallback("int skuList(OnSkuListener listener)",
                                    iapResult.toString());
                            Logger.INSTANCE.d("[skuList] result: " + iapResult);
                            listener.onSkuList(iapResult, iapSkuList);
                        }
                    });
                }
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Launch the anti-fraud view.
     *
     * @param listener net.zalvovan.m.billing.raven.listener.OnFraudListener
     * @return int (IAPResult.IAPResponse = getResponse())
     */
    public static int antiFraud(OnFraudListener listener) {
        com.zalvovan.Log.APICalled("int antiFraud(TransactionData transactionData, OnFraudListener listener)", "Parameters\nlistener : " + listener);

        // With no listener, the call is only logged and PARAMETER_INVALIDATE is returned without
        // any callback.
        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + iapResult);
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                    iapResult.toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The fraud view needs an activity to launch from. Without one, the listener is called
        // synchronously and the error code is returned.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
            com.zalvovan.Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            com.zalvovan.Log.d(TAG, "antiFraud_callback " + iapResult);
            com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                    iapResult.toString());
            listener.onFraud(iapResult);
            return iapResult.getResponse();
        }

        // A new default TransactionData is handed to the fraud view, because the caller supplies
        // none.
        TransactionData transactionData = new TransactionData();
        FraudProxy.newInstance().launchFraudView(activity, transactionData, new OnFraudListener() {
            @Override
            public void onFraud(IAPResult iapResult) {
                // The result is logged and forwarded as is, without a UI-thread hop. The listener
                // runs on whichever thread FraudProxy calls back on.
                String message = iapResult.toString();
                com.zalvovan.Log.d(TAG, "antiFraud_callback " + message);
                com.zalvovan.Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                        message);
                listener.onFraud(iapResult);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Get the user's subscriptions.
     *
     * @param listener net.zalvovan.m.billing.raven.listener.OnGetUserSubscriptionsListener
     */
    public static void getUserSubscriptions(OnGetUserSubscriptionsListener listener) {
        // Returns nothing. Failures reach the caller only through the listener, or only the log
        // when the listener is null.
        com.zalvovan.Log.APICalled("void getSubscriptionInfo(OnGetUserSubscriptionsListener listener)", "Parameters\nlistener : " + listener);

        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "void getSubscriptionInfo(OnGetUserSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getUserSubscriptions_callback " + iapResult);
            com.zalvovan.Log.APICallback("void getSubscriptionInfo(OnGetUserSubscriptionsListener listener)", iapResult.toString());
            return;
        }

        IAPResult iapResult = null;
        // A signed-in session is required. The game token is checked first and then the player id,
        // and only the first missing value is reported.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), "Invalid parameter, Check your parameter. - gameToken is null or empty. try again after signIn.");
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getPlayerID())) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), "Invalid parameter, Check your parameter. - playerId is null or empty. try again after signIn");
        }

        if (iapResult != null) {
            com.zalvovan.Log.e(TAG, "void getSubscriptionInfo(OnGetUserSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "getSubscriptionInfo_callback " + iapResult);
            com.zalvovan.Log.APICallback("void getSubscriptionInfo(OnGetUserSubscriptionsListener listener)", iapResult.toString());
            // On a session failure the listener receives a null SubscriptionInfo along with the
            // error result.
            listener.OnGetUserSubscriptions(iapResult, null);
            return;
        }

        // The SubscriptionImpl result is logged and forwarded directly, without switching to the
        // UI thread.
        SubscriptionImpl.getInstance().getUserSubscriptions(new OnGetUserSubscriptionsListener() {
            @Override
            public void OnGetUserSubscriptions(IAPResult iapResult, SubscriptionInfo subscriptionInfo) {
                com.zalvovan.Log.APICallback("void getSubscriptionInfo(OnGetUserSubscriptionsListener listener)", iapResult.toString());
                com.zalvovan.Log.d(TAG, "getSubscriptionInfo_callback " + iapResult + " / " + subscriptionInfo);
                listener.OnGetUserSubscriptions(iapResult, subscriptionInfo);
            }
        });
    }

    /**
     * Store API getMarketSubscriptions
     *
     * @param listener net.zalvovan.m.billing.raven.listener.OnGetMarketSubscriptionsListener
     */
    public static void getMarketSubscriptions(OnGetMarketSubscriptionsListener listener) {
        com.zalvovan.Log.APICalled("void getMarketSubscriptions(String userCI, OnGetMarketSubscriptionsListener listener)", "Parameters\nlistener : " + listener);

        // Only the listener is checked here. Session and context requirements, if any, are left to
        // GooglePlayIAPImpl.
        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "void getMarketSubscriptions(String userCI, OnGetMarketSubscriptionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeRemainSubscriptions_callback " + iapResult);
            com.zalvovan.Log.APICallback("void getMarketSubscriptions(String userCI, OnGetMarketSubscriptionsListener listener)", iapResult.toString());
            return;
        }

        // The caller's listener is handed over as is, so the thread it runs on and any error
        // reporting are decided by GooglePlayIAPImpl.
        GooglePlayIAPImpl.getInstance().getMarketSubscriptions(listener);
    }

    /**
     * subscribe
     *
     * @param purchaseData  net.zalvovan.m.billing.raven.refer.PurchaseData
     * @param listener      net.zalvovan.m.billing.raven.listener.OnPurchaseListener
     */
    public static void subscribe(PurchaseData purchaseData, OnPurchaseListener listener) {
        com.zalvovan.Log.APICalled("void subscribe(PurchaseData purchaseData, OnPurchaseListener listener)", "Parameters\npurchaseData : " + purchaseData + "\nlistener : " + listener);

        // With no listener, the call is only logged and ends. This method has no return code to
        // report failures with.
        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "void subscribe(PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "subscribe_callback " + iapResult);
            com.zalvovan.Log.APICallback("void subscribe(PurchaseData purchaseData, OnPurchaseListener listener)",
                    iapResult.toString());
            return;
        }

        // The checks run in this order: activity, purchaseData, kind type "S", platform id, item
        // id, game token, joined country code. Only the first failure is reported.
        IAPResult iapResult = null;
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else {
            if (purchaseData == null) {
                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                        IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
            } else {
                if (!purchaseData.getKindType().equals("S")) {
                    iapResult = new IAPResult(IAPResult.DetailResponse.SUBSCRIBE_WRONG_KIND_TYPE);
                } else if (TextUtils.isEmpty(purchaseData.getPlatformId())) {
                    iapResult = new IAPResult(IAPResult.DetailResponse.SUBSCRIBE_INVALID_PLAYER_ID);
                } else if (TextUtils.isEmpty(purchaseData.getItemId())) {
                    iapResult = new IAPResult(IAPResult.DetailResponse.SUBSCRIBE_INVALID_ITEM_ID);
                } else if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), "Invalid parameter, Check your parameter. - gameToken is null or empty. try again after signIn.");
                } else if (TextUtils.isEmpty(SessionImpl.getInstance().getJoinedCountryCode())) {
                    iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), "Invalid parameter, Check your parameter. - joinedCountryCode is null or empty. try again after signIn");
                }
            }
        }

        if (iapResult != null) {
            com.zalvovan.Log.e(TAG, "void subscribe(PurchaseData purchaseData, OnPurchaseListener listener) not called");
            com.zalvovan.Log.d(TAG, "subscribe_callback " + iapResult);
            com.zalvovan.Log.APICallback("void subscribe(PurchaseData purchaseData, OnPurchaseListener listener)",
                    iapResult.toString());
            // A validation failure reaches the listener synchronously with a null Purchase, and
            // the method returns.
            listener.onPurchase(iapResult, null);
            return;
        }

        // The result of SubscriptionImpl is delivered on the UI thread of the activity current at
        // callback time. It is dropped if no activity exists then.
        SubscriptionImpl.getInstance().subscribe(activity, purchaseData, new OnPurchaseListener() {
            @Override
            public void onPurchase(final IAPResult iapResult, final Purchase purchase) {
                final Activity activity = ActivityManager.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            com.zalvovan.Log.d(TAG, "subscribe_callback " + iapResult.toString());
                            com.zalvovan.Log.APICallback("void subscribe(PurchaseData purchaseData, OnPurchaseListener listener)",
                                    iapResult.toString());

                            Logger.INSTANCE.d("[subscribe] result: " + iapResult);
                            listener.onPurchase(iapResult, purchase);
                        }
                    });
                }
            }
        });
    }

    /**
     * Store API consumeRemainSubscriptions
     *
     * @param listener net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener
     */
    public static void consumeRemainSubscriptions(OnGetRemainTransactionsListener listener) {
        // Convenience overload that passes a null userCI to the two-argument form.
        consumeRemainSubscriptions(null, listener);
    }

    /**
     * Store API consumeRemainSubscriptions
     *
     * @param userCI    user CI, may be null
     * @param listener  net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener
     */
    public static void consumeRemainSubscriptions(String userCI, OnGetRemainTransactionsListener listener) {
        com.zalvovan.Log.APICalled("void consumeRemainSubscriptions(String userCI, OnGetRemainTransactionsListener listener)", "Parameters\nuserCI : " + userCI + "\nlistener : " + listener);

        // With no listener, the call is only logged and ends without any callback.
        if (listener == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            com.zalvovan.Log.e(TAG, "void consumeRemainSubscriptions(String userCI, OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeRemainSubscriptions_callback " + iapResult);
            com.zalvovan.Log.APICallback("void consumeRemainSubscriptions(String userCI, OnGetRemainTransactionsListener listener)",
                    iapResult.toString());
            return;
        }

        IAPResult iapResult = null;
        // Requires a game token and a joined country code, checked in that order. Unlike
        // getUserSubscriptions, the player id is not checked here.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), "Invalid parameter, Check your parameter. - gameToken is null or empty. try again after signIn.");
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getJoinedCountryCode())) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), "Invalid parameter, Check your parameter. - joinedCountryCode is null or empty. try again after signIn");
        }

        if (iapResult != null) {
            com.zalvovan.Log.e(TAG, "void consumeRemainSubscriptions(String userCI, OnGetRemainTransactionsListener listener) not called");
            com.zalvovan.Log.d(TAG, "consumeRemainSubscriptions_callback " + iapResult);
            com.zalvovan.Log.APICallback("void consumeRemainSubscriptions(String userCI, OnGetRemainTransactionsListener listener)",
                    iapResult.toString());
            // On a session failure the listener receives an empty list rather than null.
            listener.onGetRemainTransactions(iapResult, new ArrayList<>());
            return;
        }

        // The caller's listener goes straight to SubscriptionImpl, so there is no extra logging or
        // thread switch for the result.
        SubscriptionImpl.getInstance().consumeRemainSubscriptions(userCI, listener);
    }

    /**
     * Store API showInAppMessage
     *
     * @param listener net.zalvovan.m.billing.raven.listener.OnShowInAppMessageListener
     */
    public static void showInAppMessage(OnShowInAppMessageListener listener) {
        com.zalvovan.Log.APICalled("void showInAppMessage(OnShowInAppMessageListener listener)", "Parameters\nlistener : " + listener);
        // Only logs the call and forwards it. Any checks on the listener are left to
        // GooglePlayIAPImpl.
        GooglePlayIAPImpl.getInstance().showInAppMessage(listener);
    }

    /**
     * Open Subscription Management screen
     *
     * @param subsProductId Product ID (subscription)
     * @return IAPResult
     */
    public static IAPResult openSubscriptionManagement(String subsProductId) {
        // Unlike the listener-based APIs, this one returns its IAPResult directly. Validation
        // failures are returned immediately after being logged.
        com.zalvovan.Log.APICalled("IAPResult openSubscriptionManagement(String subSku)", "Parameters\nsubsProductId : " + subsProductId);

        IAPResult iapResult = null;
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else {
            // The product id is checked only once an activity exists, so a missing activity is
            // reported first.
            if (TextUtils.isEmpty(subsProductId)) {
                iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                        "Invalid parameter, Check your parameter. - subSku is null or empty.");
            }
        }

        if (iapResult != null) {
            com.zalvovan.Log.e(TAG, "IAPResult openSubscriptionManagement(String subSku) not called");
            com.zalvovan.Log.d(TAG, "openSubscriptionManagement_callback " + iapResult);
            com.zalvovan.Log.APICallback("IAPResult openSubscriptionManagement(String subSku)", iapResult.toString());
            return iapResult;
        }

        try {
            // The URL template comes from the session's URL settings. A built-in template is used
            // when that setting is missing or empty.
            String iapSubscriptionManageAndroidUrl = SessionImpl.getInstance().getUrl("iapSubscriptionManageAndroidUrl");
            if (TextUtils.isEmpty(iapSubscriptionManageAndroidUrl)) {
                iapSubscriptionManageAndroidUrl = "https://play.google.com/store/account/subscriptions?sku={sku}&package={packageName}";
            }

            // String.replace swaps every occurrence of each placeholder literally, with no
            // encoding. For example, a product id "gold_month" turns "sku={sku}" into
            // "sku=gold_month". A configured template without a placeholder keeps that part
            // unchanged.
            iapSubscriptionManageAndroidUrl = iapSubscriptionManageAndroidUrl.replace("{sku}", subsProductId);
            iapSubscriptionManageAndroidUrl = iapSubscriptionManageAndroidUrl.replace("{packageName}", activity.getPackageName());

            // ACTION_VIEW lets the system choose any activity that can open the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(iapSubscriptionManageAndroidUrl));
            activity.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            return new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
        }

        // RESPONSE_OK means the screen was launched, not that the user changed anything in it.
        return new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
    }

    /**
     * Get store Country.
     *
     * @return store country
     */
    public static String getStoreCountry() {
        com.zalvovan.Log.APICalled("String getBillingConfigCountry()", "");
        // Synchronous. It returns whatever country value GooglePlayIAPImpl currently holds, with
        // no validation or listener.
        return GooglePlayIAPImpl.getInstance().getStoreCountry();
    }

    /**
     * Set the OnStoreCountryChangeListener.
     *
     * @param listener net.zalvovan.m.billing.raven.listener.OnStoreCountryChangeListener
     */
    public static void setStoreCountyChangeListener(OnStoreCountryChangeListener listener) {
        com.zalvovan.Log.APICalled("void setStoreCountyChangeListener(OnStoreCountryChangeListener listener)", "Parameters\nlistener : " + listener);
        // Only logs and passes the listener to GooglePlayIAPImpl, which keeps it and decides when
        // it is called.
        GooglePlayIAPImpl.getInstance().setStoreCountyChangeListener(listener);
    }
}
