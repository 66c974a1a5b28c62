/*
 * Copies the given purchases in order, skipping nulls and any later purchase whose transaction id
 * was already seen, so the first occurrence wins.
 */
package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import net.zalvovan.m.billing.raven.Purchase;

import java.util.ArrayList;
import java.util.List;

/** The unconsumed purchases to hand the game: each transaction once. */
public class RemainData {
    private final List<Purchase> remain = new ArrayList<>();

    public RemainData(Context context, List<Purchase> purchases) {
        // Each purchase needs one lookup in this list, so the work grows with the square of the
        // count.
        List<Long> seen = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase != null && !seen.contains(purchase.getTransactionId())) {
                seen.add(purchase.getTransactionId());
                remain.add(purchase);
            }
        }
    }

    public List<Purchase> getRemainData() {
        return remain;
    }
}
