/*
 * Receives the in-app message outcome, a response code and a purchase token.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnShowInAppMessageListener {
    void onResult(IAPResult result, int responseCode, String purchaseToken);
}
