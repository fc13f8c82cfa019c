package joe.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a set of values. Keys and values keep their insertion order; null values are
 * stored like any other. A key stays present until it is removed, even when its set is empty.
 */
public final class KeyToMultiSet<K, V> {

    private final Map<K, Set<V>> map = new LinkedHashMap<K, Set<V>>();

    public void add(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            values = new LinkedHashSet<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * Adds every entry of the map.
     */
    public void addAll(Map<K, V> m) {
        for (Map.Entry<K, V> e : m.entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    /**
     * True if the key is present.
     */
    public boolean contains(K key) {
        return map.containsKey(key);
    }

    /**
     * Removes the key and all its values.
     */
    public void remove(K key) {
        map.remove(key);
    }

    /**
     * Removes one value of the key; the key stays, possibly with no values.
     */
    public void remove(K key, V value) {
        Set<V> values = map.get(key);
        if (values != null)
            values.remove(value);
    }

    /**
     * The values of the key; empty if the key is absent.
     */
    public Set<V> getValues(K key) {
        Set<V> values = map.get(key);
        return values == null ? Collections.<V>emptySet() : values;
    }

    /**
     * A live view of the keys: removing a key through it removes it from this structure.
     */
    public Set<K> keySet() {
        return map.keySet();
    }

    public void clear() {
        map.clear();
    }
}
