/* Stand-in for the crash reporter's preference store (outside code): key to bytes per module, in memory. */
package com.dravovik.crashsight.crashreport.common.db;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DbManager {
    private static final DbManager instance = new DbManager();
    private final Map<Integer, Map<String, byte[]>> modules = new HashMap<>();

    public static DbManager getInstance() {
        return instance;
    }

    public synchronized Map<String, byte[]> loadPrefs(int moduleId, Object listener, boolean synchronous) {
        return new LinkedHashMap<>(module(moduleId));
    }

    public synchronized boolean savePref(int moduleId, String key, byte[] value, Object listener, boolean synchronous) {
        module(moduleId).put(key, value);
        return true;
    }

    public synchronized boolean removePrefs(int moduleId, String key, Object listener, boolean synchronous) {
        return module(moduleId).remove(key) != null;
    }

    private Map<String, byte[]> module(int moduleId) {
        return modules.computeIfAbsent(moduleId, id -> new LinkedHashMap<>());
    }
}
