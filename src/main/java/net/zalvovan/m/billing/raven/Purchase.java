package net.zalvovan.m.billing.raven;

/** A purchase as the SDK keeps it, whatever the store: its ids, store token, state and JSON. */
public interface Purchase {
    long getTransactionId();

    void setTransactionId(long transactionId);

    /**
     * The store's own order id, apart from the SDK's transaction id.
     */
    String getTransactionIdOnMarket();

    String getProductId();

    String getToken();

    int getPurchaseState();

    boolean isPreVerified();

    void setPreVerified(boolean preVerified);

    /** The JSON sent to the game and the billing server. */
    String toJSONString();
}
