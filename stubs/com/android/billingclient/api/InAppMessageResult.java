/* Stand-in for Google Play Billing (see BillingClient). */
package com.android.billingclient.api;

public final class InAppMessageResult {
    public int getResponseCode() {
        // Always 0 here, unlike Play Billing.
        return 0;
    }

    public String getPurchaseToken() {
        return null;
    }
}
