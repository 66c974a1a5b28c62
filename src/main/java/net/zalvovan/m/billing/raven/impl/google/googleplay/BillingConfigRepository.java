/*
 * Holds one process-wide store country code. It is loaded lazily from private shared preferences,
 * and each update is written back there before a single registered listener is told. Reads, writes
 * and listener swaps share the instance lock, but the listener is called outside it, so its
 * callback may call back into this object without deadlock.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.content.Context;

import com.zalvovan.core.ActivityManager;

import net.zalvovan.m.billing.raven.listener.OnStoreCountryChangeListener;

/** The store's country for the player, kept across launches; a change reaches the listener. */
public class BillingConfigRepository {
    private static final BillingConfigRepository instance = new BillingConfigRepository();
    private String countryCode;
    private OnStoreCountryChangeListener listener;

    public static BillingConfigRepository getInstance() {
        return instance;
    }

    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    public synchronized String getStoreCountry() {
        // Caches on first read. If no application context exists yet, the field stays null and the
        // next call tries again.
        if (countryCode == null && context() != null) {
            countryCode = context().getSharedPreferences("ZalvovanS.IAP.Config", Context.MODE_PRIVATE).getString("country", "");
        }
        // Returns an empty string, never null, whether or not a value was ever stored.
        return countryCode == null ? "" : countryCode;
    }

    public void updateCountryCode(String countryCode) {
        OnStoreCountryChangeListener target;
        synchronized (this) {
            this.countryCode = countryCode;
            if (context() != null) {
                context().getSharedPreferences("ZalvovanS.IAP.Config", Context.MODE_PRIVATE).edit().putString("country", countryCode).apply();
            }
            // Copies the listener under the lock, so the callback below uses the listener that was
            // set when this update was stored.
            target = listener;
        }
        if (target != null) target.onStoreCountryChanged(countryCode);
    }

    public synchronized void setStoreCountryChangeListener(OnStoreCountryChangeListener listener) {
        this.listener = listener;
    }
}
