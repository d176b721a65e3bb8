// Stand-in for AndroidX WorkManager's Data: the key-value input and output of work.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Data {
    public static final Data EMPTY = new Data(new HashMap<>());
    private final Map<String, Object> values;

    Data(Map<String, Object> values) { this.values = Collections.unmodifiableMap(new HashMap<>(values)); }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        /**
         * Takes any value here; AndroidX throws IllegalArgumentException for a type Data can't
         * hold.
         */
        public Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Data build() { return new Data(values); }
    }
}
