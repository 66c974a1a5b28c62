/*
 * Keeps two kinds of data in one private preferences file. Under "transactions" is a JSON object
 * mapping each transaction id, as a string, to a purchase's JSON. Each pending purchase is stored
 * as one long under "pending_" plus its token. The transaction methods lock the class and read,
 * change and rewrite the whole JSON text each time, so a save and a remove cannot overwrite each
 * other. The pending-purchase methods write single keys without that lock.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The billing kit's saved state: the pre-verified transactions not yet consumed (by transaction
 * id) and the transaction ids of the store's pending purchases (by token).
 */
public class DataManager {
    private static final String TRANSACTIONS = "transactions";
    private static final String PENDING = "pending_";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ZalvovanS.IAP.Transactions", Context.MODE_PRIVATE);
    }

    /**
     * Stored text that cannot be parsed yields an empty object, so the next write replaces it.
     */
    private static synchronized JSONObject transactions(Context context) {
        try {
            return new JSONObject(preferences(context).getString(TRANSACTIONS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static synchronized void saveTransaction(Context context, Purchase purchase) {
        JSONObject saved = transactions(context);
        try {
            // Entries are keyed by transaction id, so saving the same transaction again replaces
            // its earlier entry.
            saved.put(String.valueOf(purchase.getTransactionId()), new JSONObject(purchase.toJSONString()));
        } catch (JSONException e) {
            // If the purchase's JSON cannot be parsed, nothing is written.
            return;
        }
        preferences(context).edit().putString(TRANSACTIONS, saved.toString()).apply();
    }

    public static synchronized List<Purchase> loadTransactions(Context context) {
        List<Purchase> list = new ArrayList<>();
        JSONObject saved = transactions(context);
        // The list size doubles as the index into names. A bad entry stops the loop, so the
        // entries after it are not loaded.
        for (JSONArray names = saved.names() == null ? new JSONArray() : saved.names(); list.size() < names.length(); ) {
            try {
                list.add(new PurchaseImpl(saved.getJSONObject(names.getString(list.size()))));
            } catch (JSONException e) {
                break;
            }
        }
        return list;
    }

    /** Drops the saved transactions of these purchases; the last one dropped, or null. */
    public static synchronized Purchase removeTransactions(Context context, List<Purchase> purchases) {
        JSONObject saved = transactions(context);
        Purchase removed = null;
        for (Purchase purchase : purchases) {
            // Purchases with no saved entry are ignored, and removed stays null when none matched.
            if (saved.remove(String.valueOf(purchase.getTransactionId())) != null) removed = purchase;
        }
        // The text is rewritten even when nothing was removed.
        preferences(context).edit().putString(TRANSACTIONS, saved.toString()).apply();
        return removed;
    }

    public static void addInappPendingPurchase(Context context, Purchase purchase) {
        preferences(context).edit().putLong(PENDING + purchase.getToken(), purchase.getTransactionId()).apply();
    }

    /** The transaction id of the pending purchase with this token, or 0. */
    public static long findInappPendingPurchase(Context context, String token) {
        return preferences(context).getLong(PENDING + token, 0);
    }

    public static void saveInappPendingPurchases(Context context, Map<String, Long> pendingPurchases) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Each entry adds or replaces one key; keys absent from the map are left as they are.
        for (Map.Entry<String, Long> entry : pendingPurchases.entrySet()) editor.putLong(PENDING + entry.getKey(), entry.getValue());
        editor.apply();
    }
}
