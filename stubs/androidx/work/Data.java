/*
 * Stand-in for androidx.work's Data (WorkManager is served only as an AAR that Debian's aapt can't
 * link): a worker's input, strings, numbers and string arrays by key.
 */
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, Object> values;

    private Data(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public String[] getStringArray(String key) {
        Object value = values.get(key);
        return value instanceof String[] ? (String[]) value : null;
    }

    public Map<String, Object> getKeyValueMap() {
        return values;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putStringArray(String key, String[] value) {
            values.put(key, value);
            return this;
        }

        /** Only strings, numbers, booleans and string arrays can be kept, as in WorkManager. */
        public Builder putAll(Map<String, Object> map) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                // Any Number passes here, BigInteger among them, where WorkManager's Data turns
                // that away. String[] is the only array let in, where WorkManager's also takes
                // boxed and primitive arrays of its number and boolean types.
                if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof String[])) {
                    throw new IllegalArgumentException("Key " + entry.getKey() + " has invalid type " + value.getClass());
                }
                values.put(entry.getKey(), value);
            }
            return this;
        }

        public Data build() {
            return new Data(values);
        }
    }
}
