/*
 * Subscription calls that forward to the Google Play BillingManager for buying and the store's
 * remaining subscriptions. The billing server's list of the player's subscriptions is fetched
 * through Network. createIAP must have run first, since the billing manager is taken from
 * GooglePlayIAPImpl.
 */
package net.zalvovan.m.billing.raven.impl;

import android.app.Activity;

import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetUserSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.SubscriptionInfo;

import org.json.JSONObject;

/** Subscriptions: bought and acknowledged through the store, kept by the billing server. */
public class SubscriptionImpl {
    private static final SubscriptionImpl instance = new SubscriptionImpl();

    public static SubscriptionImpl getInstance() {
        return instance;
    }

    public void subscribe(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) {
        // Buys through the same BillingManager purchase path as items, with no server pre-verify
        // step here.
        GooglePlayIAPImpl.getInstance().getBillingManager().purchase(activity, purchaseData, listener::onPurchase);
    }

    /** Acknowledges the store's subscriptions that are not yet. */
    public void consumeRemainSubscriptions(String userCI, OnGetRemainTransactionsListener listener) {
        // Asks the BillingManager for the store's subscription transactions with true, and passes
        // its answer straight to the listener.
        GooglePlayIAPImpl.getInstance().getBillingManager().getSubsRemainTransactions(true, listener::onGetRemainTransactions);
    }

    public void getUserSubscriptions(OnGetUserSubscriptionsListener listener) {
        // A zero error code becomes RESPONSE_OK, any other keeps the server's code and message.
        // Null data is replaced by an empty object, so SubscriptionInfo always gets JSON.
        new Network().getUserSubscriptions((errorCode, errorMsg, data) -> listener.OnGetUserSubscriptions(
                errorCode == 0 ? new IAPResult(IAPResult.IAPResponse.RESPONSE_OK) : new IAPResult(errorCode, errorMsg),
                new SubscriptionInfo(data == null ? new JSONObject() : data)));
    }
}
