// Stand-in for androidx.work.Data of WorkManager 1.0.0-alpha: the key/value input and output of a
// work.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps work input and output in a map; a getter gives null or the default when the key holds
 * another type.
 */
public final class Data {
    final Map<String, Object> values;

    Data(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        Builder putAll(Data data) {
            values.putAll(data.values);
            return this;
        }

        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}
