package net.zalvovan.m.billing.raven.refer;

/** The transaction an anti-fraud check is about (none: the player's account as a whole). */
public class TransactionData {
    public TransactionData() {
    }
}
