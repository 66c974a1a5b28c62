package net.zalvovan.m.billing.raven.refer;

import org.json.JSONObject;

/** The player's subscriptions as the billing server keeps them. */
public class SubscriptionInfo {
    private final JSONObject json;

    public SubscriptionInfo(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
