package joe.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from pairs of keys to values; keys keep their insertion order.
 */
public final class DoubleKeyMap<K1, K2, V> {

    /**
     * Inner maps are made on first use and never removed, so getK1Set lists every first key ever
     * put.
     */
    private final Map<K1, Map<K2, V>> map = new LinkedHashMap<K1, Map<K2, V>>();

    /**
     * Associates the value with the two keys, replacing an earlier value; returns that value.
     */
    public V put(K1 k1, K2 k2, V value) {
        Map<K2, V> inner = map.get(k1);
        if (inner == null) {
            inner = new LinkedHashMap<K2, V>();
            map.put(k1, inner);
        }
        return inner.put(k2, value);
    }

    /**
     * The value for the two keys, or null.
     */
    public V get(K1 k1, K2 k2) {
        Map<K2, V> inner = map.get(k1);
        return inner == null ? null : inner.get(k2);
    }

    public Set<K1> getK1Set() {
        // A live view: removing a key through it drops all values stored under that key.
        return map.keySet();
    }
}
