/*
 * Holds an item id and three price strings, all set once at construction and returned as given.
 * The amounts stay text, and nothing is parsed or checked here.
 */
package net.zalvovan.m.billing.raven.refer;

/** An item the game sells, with the store's price: display text, amount and currency. */
public class IAPSku {
    private final String itemId;
    private final String dispAmount;
    private final String amount;
    private final String currencyCd;

    public IAPSku(String itemId, String dispAmount, String amount, String currencyCd) {
        this.itemId = itemId;
        this.dispAmount = dispAmount;
        this.amount = amount;
        this.currencyCd = currencyCd;
    }

    public String getItemId() {
        return itemId;
    }

    public String getDispAmount() {
        return dispAmount;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyCd() {
        return currencyCd;
    }
}
