/*
 * Single instance that owns the BillingManager and pairs store steps with the billing server.
 * createIAP must run before any method that uses the manager. Purchases are verified by the server
 * after the store succeeds. Consume goes to the server first, then to the store. remainFromServer
 * and consumed together keep already consumed transactions out of the remaining list.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.core.ActivityManager;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingConfigRepository;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.listener.OnGetMarketSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnShowInAppMessageListener;
import net.zalvovan.m.billing.raven.listener.OnStoreCountryChangeListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Google Play store: its BillingManager, and the billing server's side of each step: the
 * player's remaining transactions, PreVerify after a purchase, and consume.
 */
public class GooglePlayIAPImpl {
    public interface OnConsumeItemsListener {
        void onConsumeItems(IAPResult result, List<Purchase> purchases);
    }

    public interface OnAcknowledgeItemListener {
        void onAcknowledgeItem(IAPResult result);
    }

    private static final GooglePlayIAPImpl instance = new GooglePlayIAPImpl();

    /**
     * Null until createIAP; purchase, consume and the other manager calls fail before it.
     */
    private BillingManager billingManager;
    /**
     * Replaced with a new list rather than changed in place, so a reader always gets a complete
     * list; it is empty until a server answer arrives.
     */
    private volatile List<Purchase> remainFromServer = Collections.emptyList();
    /** Consumed here; a remain answer the server gave before the consume still lists them (both answers come on the main thread). */
    private final Set<Long> consumed = new HashSet<>();

    public static GooglePlayIAPImpl getInstance() {
        return instance;
    }

    public synchronized void createIAP() {
        // Synchronized so concurrent first calls build one manager, using the application context
        // so no activity is held.
        if (billingManager == null) billingManager = new BillingManager(ActivityManager.getInstance().getApplicationContext());
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public String getIapSdkVersion() {
        return "8.0.0";
    }

    /** The transactions the billing server still holds for the player (granted nowhere yet). */
    public void getRemainTransactionsFromServer() {
        new Network().getRemainTransactions((errorCode, errorMsg, data) -> {
            // An error or empty answer keeps the previous list.
            if (errorCode != 0 || data == null) return;
            List<Purchase> list = new ArrayList<>();
            JSONArray transactions = data.optJSONArray("transactions");
            for (int i = 0; transactions != null && i < transactions.length(); i++) {
                try {
                    // Entries that are not JSON objects are skipped.
                    list.add(new PurchaseImpl(transactions.getJSONObject(i)));
                } catch (JSONException ignored) {
                }
            }
            // Drops transactions consumed after the server built this answer, so they are not
            // offered again.
            list.removeIf(p -> consumed.contains(p.getTransactionId()));
            remainFromServer = list;
        });
    }

    public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
        // Hands the latest server list to the BillingManager together with the listener.
        billingManager.getRemainTransactions(remainFromServer, listener::onGetRemainTransactions);
    }

    /** Buys on the store, then has the billing server verify the receipt before reporting it. */
    public void purchase(Activity activity, PurchaseData purchaseData, long transactionId, OnPurchaseListener listener) {
        billingManager.purchase(activity, purchaseData, (result, purchase) -> {
            // A failed store purchase is reported without verification.
            if (!result.isSuccess()) {
                listener.onPurchase(result, purchase);
                return;
            }
            // When verification returns no purchases, the store's own purchase is reported with
            // the verify result.
            billingManager.preVerify(BillingManager.PreVerifyType.AFTER_PURCHASE, purchase, (verified, purchases) ->
                    listener.onPurchase(verified, purchases.isEmpty() ? purchase : purchases.get(0)));
        });
    }

    /** The game granted these: the billing server consumes them, then the saved copies, the server's remain list and the store's go. */
    public void consumeItems(final Context context, final ConsumeData consumeData, final OnConsumeItemsListener listener) {
        JSONArray transactionIds = new JSONArray();
        // Only transaction ids go to the server.
        for (Purchase purchase : consumeData.getConsumeData()) transactionIds.put(purchase.getTransactionId());
        new Network().consume(transactionIds, (errorCode, errorMsg, data) -> {
            if (errorCode != 0) {
                // On a server error nothing local changes, and the listener gets the error with
                // the same purchases.
                listener.onConsumeItems(new IAPResult(errorCode, errorMsg), consumeData.getConsumeData());
                return;
            }
            // Saved copies are removed only for purchase-type consumes.
            if (consumeData.isPurchase()) DataManager.removeTransactions(context, consumeData.getConsumeData());
            // Recorded before filtering, so any later remain answer is filtered too.
            for (Purchase purchase : consumeData.getConsumeData()) consumed.add(purchase.getTransactionId());
            List<Purchase> remain = new ArrayList<>(remainFromServer);
            // Filters a copy and then swaps it in, keeping the volatile list whole for readers.
            remain.removeIf(p -> consumed.contains(p.getTransactionId()));
            remainFromServer = remain;
            // Only after the server consume does the store consume run, and it reports the final
            // result to the listener.
            billingManager.marketConsume(consumeData.getConsumeData(), listener);
        });
    }

    public void getMarketSubscriptions(OnGetMarketSubscriptionsListener listener) {
        billingManager.getSubsRemainTransactions(false, listener::onGetMarketSubscriptions);
    }

    public void showInAppMessage(OnShowInAppMessageListener listener) {
        billingManager.showInAppMessage(listener);
    }

    public String getStoreCountry() {
        // Read from the BillingConfigRepository singleton, as is the change listener below.
        return BillingConfigRepository.getInstance().getStoreCountry();
    }

    public void setStoreCountyChangeListener(OnStoreCountryChangeListener listener) {
        BillingConfigRepository.getInstance().setStoreCountryChangeListener(listener);
    }
}
