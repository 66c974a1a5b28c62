/*
 * Lists the game's items by merging two sources: the billing server's item list for the requested
 * item type, then the store's product details for those product ids. Each server item that the
 * store returns with a one-time offer becomes an IAPSku. The IAPSku carries the server's itemId
 * and the store's formatted price, plain decimal amount and currency code. The listener gets one
 * answer per query: a market error with an empty list if the server call fails, or otherwise the
 * store's result with the merged list.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.core.ActivityManager;

import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.ProductDetails;

/** The game's items (from the billing server) with the store's prices. */
public class SkuManager {
    private final Context context;

    /**
     * Takes the application context from the shared ActivityManager, so this constructor depends
     * on that singleton already holding one.
     */
    public SkuManager() {
        this(ActivityManager.getInstance().getApplicationContext());
    }

    public SkuManager(Context context) {
        this.context = context;
    }

    public void querySkuList(final SkuData skuData, final OnSkuListener listener) {
        new Network().getSkuList(skuData.getItemType(), (errorCode, errorMsg, data) -> {
            // A missing body or a body without a "skus" array counts as failure even when
            // errorCode is 0.
            JSONArray items = data == null ? null : data.optJSONArray("skus");
            if (errorCode != 0 || items == null) {
                // Passes an empty list rather than null, so the listener can iterate without a
                // check.
                listener.onSkuList(new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), errorCode, errorMsg), new ArrayList<>());
                return;
            }
            final List<String> productIds = new ArrayList<>();
            // Product ids keep the server's order and are passed to the store as they are,
            // duplicates included.
            for (int i = 0; i < items.length(); i++) productIds.add(items.optJSONObject(i).optString("productId"));
            // Asks the store with the same item type that was sent to the server, so the store
            // looks up the same kind of product.
            GooglePlayIAPImpl.getInstance().getBillingManager().skuList(productIds, skuData.getItemType(), (result, skuMap) -> {
                List<IAPSku> skus = new ArrayList<>();
                // Loops over the server items rather than the store's map, so the output follows
                // the server's order and drops items the store did not return.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    ProductDetails details = skuMap == null ? null : skuMap.get(item.optString("productId"));
                    // Products without one-time offer details, such as subscription products, are
                    // skipped instead of failing.
                    if (details == null || details.getOneTimePurchaseOfferDetails() == null) continue;
                    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                    // The amount comes from micros: 1_100_000_000 micros at scale 6 is
                    // 1100.000000, stripTrailingZeros gives 1.1E+3, and toPlainString turns that
                    // into "1100".
                    skus.add(new IAPSku(item.optString("itemId"), offer.getFormattedPrice(),
                            BigDecimal.valueOf(offer.getPriceAmountMicros(), 6).stripTrailingZeros().toPlainString(), offer.getPriceCurrencyCode()));
                }
                // Passes the store's result even when items were dropped, so success can come with
                // a shorter list.
                listener.onSkuList(result, skus);
            });
        });
    }
}
