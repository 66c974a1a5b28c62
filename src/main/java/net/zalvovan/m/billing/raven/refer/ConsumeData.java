package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the game has granted and wants consumed: a JSON array of the purchases' JSON.
 * With isPurchase they are also dropped from the SDK's saved transactions.
 */
public class ConsumeData {
    private final boolean purchase;
    private final List<Purchase> purchases = new ArrayList<>();
    private int result;

    /**
     * The first argument becomes isPurchase. getResult is -9000 for a null list, -9999 for
     * unreadable JSON, -7 for an empty array, else 0.
     */
    public ConsumeData(boolean consumeSharedPreference, String jsonConsumeList) {
        this.purchase = consumeSharedPreference;
        if (jsonConsumeList == null) {
            result = -9000;
            return;
        }
        try {
            JSONArray array = new JSONArray(jsonConsumeList);
            // One unreadable element sets -9999, but purchases read before it stay in the list.
            for (int i = 0; i < array.length(); i++) purchases.add(new PurchaseImpl(array.getJSONObject(i)));
            if (purchases.isEmpty()) result = -7;
        } catch (JSONException e) {
            result = -9999;
        }
    }

    public List<Purchase> getConsumeData() {
        return purchases;
    }

    public boolean isPurchase() {
        return purchase;
    }

    public int getResult() {
        return result;
    }
}
