/*
 * Receives a result and the list of sellable items with their store prices.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import java.util.List;

public interface OnSkuListener {
    void onSkuList(IAPResult result, List<IAPSku> skus);
}
