/*
 * Wraps a JSONObject that is the purchase's only state. Getters read it with defaults, setters
 * write into it, and toJSONString hands that same JSON to the game and the billing server.
 */
package net.zalvovan.m.billing.raven.impl;

import net.zalvovan.m.billing.raven.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase kept as the JSON the game and the billing server read: transactionId, productId,
 * itemType, the store's order id, token, state, receipt and signature, and the store price.
 */
public class PurchaseImpl implements Purchase {
    private final JSONObject json;

    public PurchaseImpl(JSONObject json) throws JSONException {
        // Parses the text form back, so this copy shares no nested objects with the caller's JSON.
        this.json = new JSONObject(json.toString());
    }

    public PurchaseImpl(long transactionId, String productId) {
        json = new JSONObject();
        put("transactionId", transactionId);
        put("productId", productId);
    }

    /** From the store's purchase: its receipt, signature and token; the transaction id comes later. */
    public PurchaseImpl(com.android.billingclient.api.Purchase purchase) {
        // Starts with transaction id 0 and keeps only the first of the store purchase's products.
        this(0, purchase.getProducts().get(0));
        put("transactionIdOnMarket", purchase.getOrderId());
        put("token", purchase.getPurchaseToken());
        put("purchaseState", purchase.getPurchaseState());
        put("receipt", purchase.getOriginalJson());
        put("signature", purchase.getSignature());
        put("storeType", "googleplay");
    }

    /**
     * JSONException becomes unchecked, so constructors and setters need no throws clause.
     */
    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A fresh parse of the purchase's JSON, so edits to the result do not reach the purchase.
     */
    public static JSONObject getJSONObject(Purchase purchase) throws JSONException {
        return new JSONObject(purchase.toJSONString());
    }

    @Override
    public long getTransactionId() {
        // A missing id reads as 0.
        return json.optLong("transactionId");
    }

    @Override
    public void setTransactionId(long transactionId) {
        put("transactionId", transactionId);
    }

    @Override
    public String getTransactionIdOnMarket() {
        // Returns null when absent, unlike getProductId and getToken, which give "".
        return json.optString("transactionIdOnMarket", null);
    }

    @Override
    public String getProductId() {
        return json.optString("productId");
    }

    public void setProductId(String productId) {
        put("productId", productId);
    }

    @Override
    public String getToken() {
        return json.optString("token");
    }

    @Override
    public int getPurchaseState() {
        // A missing state counts as PURCHASED, e.g. for entries built from server JSON without
        // one.
        return json.optInt("purchaseState", com.android.billingclient.api.Purchase.PurchaseState.PURCHASED);
    }

    @Override
    public boolean isPreVerified() {
        return json.optBoolean("preVerified");
    }

    @Override
    public void setPreVerified(boolean preVerified) {
        put("preVerified", preVerified);
    }

    public void setItemType(String itemType) {
        put("itemType", itemType);
    }

    public void setCurrencyCodeOnMarket(String currencyCode) {
        put("currencyCodeOnMarket", currencyCode);
    }

    public void setAmountMicrosOnMarket(long amountMicros) {
        put("amountMicrosOnMarket", amountMicros);
    }

    public void setMarketGroupId(String marketGroupId) {
        put("marketGroupId", marketGroupId);
    }

    @Override
    public String toJSONString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
