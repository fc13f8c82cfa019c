package joe.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps pairs of keys to sets of values; keys and values keep their insertion order.
 */
public final class DoubleKeyToSetMap<K1, K2, V> {

    /**
     * Inner maps and sets are made on first add and never removed, even when remove empties a set.
     */
    private final Map<K1, Map<K2, Set<V>>> map = new LinkedHashMap<K1, Map<K2, Set<V>>>();

    public void add(K1 k1, K2 k2, V value) {
        Map<K2, Set<V>> inner = map.get(k1);
        if (inner == null) {
            inner = new LinkedHashMap<K2, Set<V>>();
            map.put(k1, inner);
        }
        Set<V> values = inner.get(k2);
        if (values == null) {
            values = new LinkedHashSet<V>();
            inner.put(k2, values);
        }
        // Adding a value the pair already holds changes nothing.
        values.add(value);
    }

    /**
     * Removes one value of the two keys.
     */
    public void remove(K1 k1, K2 k2, V value) {
        get(k1, k2).remove(value);
    }

    /**
     * The values of the two keys; an empty set, never null, if there are none.
     */
    public Set<V> get(K1 k1, K2 k2) {
        Map<K2, Set<V>> inner = map.get(k1);
        Set<V> values = inner == null ? null : inner.get(k2);
        // For a known pair this is the live set, so changes reach the map. For an unknown pair it
        // is the shared empty set, which rejects additions.
        return values == null ? Collections.<V>emptySet() : values;
    }

    public Set<K1> getK1Set() {
        return map.keySet();
    }

    /**
     * The second keys used with k1; empty if there are none.
     */
    public Set<K2> getK2Set(K1 k1) {
        Map<K2, Set<V>> inner = map.get(k1);
        // A live view for a known first key.
        return inner == null ? Collections.<K2>emptySet() : inner.keySet();
    }
}
