/*
 * Receives the PreVerify outcome together with the list of purchases it was run on.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import java.util.List;

public interface OnPreVerifyListener {
    void onPreVerify(IAPResult result, List<Purchase> purchases);
}
