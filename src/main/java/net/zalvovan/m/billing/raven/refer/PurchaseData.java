/*
 * Parses the server answer once in the constructor and keeps the JSON. Fields are checked in a
 * fixed order, so only the first failure is recorded in the result code. The getters read the kept
 * JSON with defaults, so they still work after a failed parse.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing server's purchase Initialize answer: resCode, applicationId, productId,
 * transactionId, kind ("D" consumable, "S" subscription), profileId, and the group info
 * (marketGroupId, platformId, itemId). getResult is 0 when it reads right.
 */
public class PurchaseData {
    private int result;
    private JSONObject json = new JSONObject();

    public PurchaseData(String serverResponse) {
        if (serverResponse == null) {
            result = -9000;
            return;
        }
        try {
            json = new JSONObject(serverResponse);
            // The order matters: {"resCode":0,"applicationId":"","productId":""} gives -9003, not
            // -9005. A non-zero resCode such as 5 is returned as is.
            if (!json.has("resCode")) result = -9001;
            else if (json.getInt("resCode") != 0) result = json.getInt("resCode");
            else if (json.optString("applicationId").isEmpty()) result = -9003;
            else if (json.optString("productId").isEmpty()) result = -9005;
            else if ("S".equals(json.optString("kind")) && json.optString("marketGroupId").isEmpty()) result = -9006;
        } catch (JSONException e) {
            // This also covers an answer that is not a JSON object and a resCode that is not a
            // number.
            result = -9999;
        }
    }

    public int getResult() {
        return result;
    }

    public String getKindType() {
        // Returns null when kind is absent, unlike most getters here, which give "" or 0.
        return json.optString("kind", null);
    }

    public String getProfileId() {
        return json.optString("profileId");
    }

    public long getTransactionId() {
        return json.optLong("transactionId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getMarketGroupId() {
        return json.optString("marketGroupId", null);
    }

    public String getPlatformId() {
        return json.optString("platformId");
    }

    public String getItemId() {
        return json.optString("itemId");
    }

    public String toJSONString() {
        return json.toString();
    }
}
