/* Stand-in for Google Play Billing (see BillingClient). */
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;

    UnfetchedProduct(String productId) {
        this.productId = productId;
    }

    @Override
    public String toString() {
        return "UnfetchedProduct{" + productId + "}";
    }
}
