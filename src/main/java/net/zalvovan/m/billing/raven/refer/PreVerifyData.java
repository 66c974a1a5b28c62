package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/** One result of the billing server's PreVerify: the transaction, its original one, and the verdict. */
public class PreVerifyData {
    public long transactionId;
    public long originalTransactionId;
    public int result;

    /**
     * transactionId and result are required, and a missing one throws JSONException.
     */
    public PreVerifyData(JSONObject resultObject) throws JSONException {
        transactionId = resultObject.getLong("transactionId");
        // Without originalTransactionId the two ids are equal, so they differ only when the server
        // sends a different original.
        originalTransactionId = resultObject.optLong("originalTransactionId", transactionId);
        result = resultObject.getInt("result");
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("transactionId", transactionId).put("originalTransactionId", originalTransactionId).put("result", result);
    }
}
