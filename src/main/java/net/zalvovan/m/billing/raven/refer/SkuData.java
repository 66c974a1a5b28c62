package net.zalvovan.m.billing.raven.refer;

import org.json.JSONObject;

/** What a SKU list asks for: in-app items of the game (the defaults). */
public class SkuData {
    private final String itemType = "inapp";

    public SkuData() {
    }

    public String getItemType() {
        return itemType;
    }

    public String toJSONString() {
        return new JSONObject(java.util.Collections.singletonMap("itemType", itemType)).toString();
    }
}
