/*
 * Synchronized singleton map of extra request values in insertion order; unlike LogExtensionCache
 * it has no listeners.
 */
package com.zalvovan.cache;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Extra key/values (such as the character id) that the views add to their requests. */
public class NetworkExtensionCache {
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    private final Map<String, String> values = new LinkedHashMap<>();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, String value) {
        // A null value is stored as a mapping, so the key stays in keySet while get returns null.
        values.put(key, value);
    }

    public synchronized Set<String> keySet() {
        return new LinkedHashSet<>(values.keySet());
    }
}
