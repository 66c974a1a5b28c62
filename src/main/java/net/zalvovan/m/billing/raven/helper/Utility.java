/*
 * The billing kit's device helpers. They fill the ad id on a background thread and the app-set id
 * from AppSetIdHelper, check for the Play Store package, and build transaction ids from a prefix
 * digit plus a random part.
 */
package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.util.Utils;

import java.util.concurrent.ThreadLocalRandom;

/** The billing kit's device helpers. */
public class Utility {
    /**
     * Volatile so callers see the value the lookup thread writes; each stays "" until its init
     * completes, and the ad id stays "" if the lookup fails.
     */
    private static volatile String adid = "";
    private static volatile String appSetId = "";

    public static void initADID(final Activity activity) {
        new Thread(() -> {
            try {
                adid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
            } catch (Exception e) {
                adid = "";
            }
        }).start();
    }

    public static void initAppSetId(Activity activity) {
        // Runs synchronously, creating and storing the id on first use.
        appSetId = Utils.getAppSetInfo(activity, null).getId();
    }

    public static boolean isGooglePlayInstalled(Context context) {
        try {
            // The Play Store's package name; a missing package means it is not installed.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A transaction id of 16 digits that starts with prefixDigit (9: made on the device). */
    public static long generateTransactionId(int prefixDigit) {
        return prefixDigit * 1_000_000_000_000_000L + ThreadLocalRandom.current().nextLong(1_000_000_000_000_000L);
    }
}
