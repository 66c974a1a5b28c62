/*
 * Singleton map of log fields kept in insertion order. put changes the map under the instance
 * lock, then calls every listener registered at that moment. The calls happen outside both locks
 * and pass a copy of the whole map and the key touched.
 */
package com.zalvovan.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Extra fields of the common log; listeners hear each put, update and removal. */
public class LogExtensionCache {
    public interface CacheEventListener {
        void notifyElementRemoved(Map<String, Object> map, String key);

        void notifyElementPut(Map<String, Object> map, String key);

        void notifyElementUpdated(Map<String, Object> map, String key);
    }

    private static final LogExtensionCache instance = new LogExtensionCache();

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<CacheEventListener> listeners = new ArrayList<>();

    public static LogExtensionCache getInstance() {
        return instance;
    }

    public void registerListener(CacheEventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        Map<String, Object> snapshot;
        boolean existed;
        synchronized (this) {
            // Whether the key was present before this put decides the event. A present key with a
            // non-null value counts as an update, even when the value is the same, and an absent
            // key counts as a put.
            existed = values.containsKey(key);
            if (value == null) values.remove(key);
            else values.put(key, value);
            snapshot = new LinkedHashMap<>(values);
        }
        List<CacheEventListener> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners);
        }
        for (CacheEventListener listener : targets) {
            if (value == null) {
                // Removing a key that was not there sends no event.
                if (existed) listener.notifyElementRemoved(snapshot, key);
            } else if (existed) listener.notifyElementUpdated(snapshot, key);
            else listener.notifyElementPut(snapshot, key);
        }
    }

    public synchronized String get(String key) {
        Object value = values.get(key);
        // Stored values come back as their toString text, and a missing key gives null.
        return value == null ? null : value.toString();
    }

    public synchronized Set<String> keySet() {
        return new LinkedHashSet<>(values.keySet());
    }
}
