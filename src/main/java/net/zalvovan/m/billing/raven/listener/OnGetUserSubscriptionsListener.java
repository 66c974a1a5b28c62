/*
 * Receives a result along with the player's subscription information in a single callback.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SubscriptionInfo;

public interface OnGetUserSubscriptionsListener {
    void OnGetUserSubscriptions(IAPResult result, SubscriptionInfo subscriptionInfo);
}
