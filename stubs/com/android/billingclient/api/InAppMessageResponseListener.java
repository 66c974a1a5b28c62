/* Stand-in for Google Play Billing (see BillingClient). */
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult result);
}
