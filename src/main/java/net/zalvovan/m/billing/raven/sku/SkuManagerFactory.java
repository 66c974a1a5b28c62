/*
 * Keeps one SkuManager per game id in a static map, creating it on first request and dropping it
 * on release; every map access locks on the class so lookups and inserts from several threads
 * don't race.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

public class SkuManagerFactory {

    private final static String TAG = "SkuManagerFactory";

    private static Map<String, SkuManager> factory = new HashMap<>();

    public static SkuManager getInstance(Context context, String gameId) {
        synchronized (SkuManagerFactory.class) {
            SkuManager manager;
            if (factory.containsKey(gameId)) {
                manager = factory.get(gameId);
            } else {
                manager = newInstance(context);
                factory.put(gameId, manager);
                Log.d(TAG, "skuFactory created > " + gameId);
            }
            return manager;
        }
    }

    /**
     * Builds a fresh manager that is not registered in the map; the context is not used.
     */
    public static SkuManager newInstance(Context context) {
        return new SkuManager();
    }

    public static boolean containKey(String gameId) {
        synchronized (SkuManagerFactory.class) {
            return factory.containsKey(gameId);
        }
    }

    /**
     * After removal, the next getInstance for this id creates a new manager.
     */
    public static void release(String gameId) {
        synchronized (SkuManagerFactory.class) {
            factory.remove(gameId);
            Log.d(TAG, "skuFactory removed > " + gameId);
        }
    }
}
