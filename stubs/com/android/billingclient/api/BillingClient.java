/*
 * Stand-in for Google Play Billing's client (a billing service): the store's catalogue is the SKU
 * list of the game's server (GET <zalvovan.serverUrl>/iap/skus); a purchase is refused as unpaid
 * (USER_CANCELED) unless a test's own call to payFor marked it paid; bought products stay owned
 * until consumed. Listeners hear on the main thread. Not Google's client.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Set<String> paid = Collections.synchronizedSet(new HashSet<>());
    /**
     * Owned purchases are static, so every client in the process sees the same ones, and all are
     * lost when the process ends. Play keeps them per account.
     */
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger orders = new AtomicInteger(1000);

    /** A test's own call: the next purchase of this product is paid. */
    public static void payFor(String productId) {
        paid.add(productId);
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * The params are ignored, and no purchase here is ever pending.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            // No listener is checked for here, where Play Billing's build() throws without one. A
            // purchase result would then throw on the main thread when it is posted to null.
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature, subscriptions included, is reported supported, where Play answers by what
        // the device's store can do.
        return result(BillingResponseCode.OK, "");
    }

    /** The catalogue's products of the asked ids and type. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        new Thread(() -> {
            List<ProductDetails> found = new ArrayList<>();
            List<UnfetchedProduct> unfetched = new ArrayList<>();
            BillingResult billingResult = result(BillingResponseCode.OK, "");
            try (InputStream in = new URL(System.getProperty("zalvovan.serverUrl") + "/iap/skus").openStream()) {
                JSONArray skus = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("skus");
                for (QueryProductDetailsParams.Product product : params.products) {
                    ProductDetails details = null;
                    for (int i = 0; i < skus.length(); i++) {
                        JSONObject sku = skus.getJSONObject(i);
                        if (sku.getString("productId").equals(product.productId) && sku.optString("type", ProductType.INAPP).equals(product.productType)) {
                            details = new ProductDetails(product.productId, product.productType, sku.optString("title"),
                                    sku.getLong("priceAmountMicros"), sku.getString("currency"));
                        }
                    }
                    if (details != null) found.add(details);
                    else unfetched.add(new UnfetchedProduct(product.productId));
                }
            } catch (Exception e) {
                billingResult = result(BillingResponseCode.SERVICE_UNAVAILABLE, e.toString());
            }
            BillingResult answer = billingResult;
            main.post(() -> responseListener.onProductDetailsResponse(answer, new QueryProductDetailsResult(found, unfetched)));
        }).start();
    }

    /** Buys when a test marked the product paid; else the player "cancels". */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        if (!paid.remove(product.getProductId())) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Not paid"), null));
            return result(BillingResponseCode.OK, "");
        }
        try {
            JSONObject json = new JSONObject().put("orderId", "GPA." + orders.incrementAndGet())
                    .put("packageName", context.getPackageName()).put("productId", product.getProductId())
                    .put("productType", product.getProductType()).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString()).put("quantity", 1)
                    .put("acknowledged", false).put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("obfuscatedProfileId", params.obfuscatedProfileId);
            // The signature is made up, and no Play key would verify it.
            Purchase purchase = new Purchase(json.toString(), "signature-" + json.getString("purchaseToken"));
            // An unconsumed purchase of the same product is no bar: a second one is added, where
            // Play answers ITEM_ALREADY_OWNED for an in-app product still owned.
            owned.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
            return result(BillingResponseCode.OK, "");
        } catch (Exception e) {
            return result(BillingResponseCode.ERROR, e.toString());
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (params.productType.equals(purchase.getProductType())) list.add(purchase);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed;
        synchronized (owned) {
            removed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        }
        BillingResult answer = removed ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        main.post(() -> responseListener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        synchronized (owned) {
            for (Purchase purchase : owned) if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledge();
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        main.post(() -> responseListener.onInAppMessageResponse(new InAppMessageResult()));
        return result(BillingResponseCode.OK, "");
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        // The country is fixed, not the player's Play country.
        main.post(() -> responseListener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), new BillingConfig("KR")));
    }
}
