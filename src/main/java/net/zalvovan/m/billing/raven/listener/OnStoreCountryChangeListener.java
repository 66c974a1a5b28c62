/*
 * Is told the new store country code each time it is updated.
 */
package net.zalvovan.m.billing.raven.listener;

public interface OnStoreCountryChangeListener {
    void onStoreCountryChanged(String countryCode);
}
