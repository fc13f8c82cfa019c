package joe.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a multiset of values: a value added twice is held twice, and removing it once
 * leaves the other. Keys and values keep their insertion order; null values are stored like any
 * other. A key stays present until it is removed, even when it holds no values.
 */
public final class KeyToMultiSet<K, V> {

    /**
     * A list, not a set, so a value added twice is held twice.
     */
    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    public void add(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * Adds every entry of the map.
     */
    public void addAll(Map<K, V> m) {
        // Each map key occurs once, so this adds at most one value per key.
        for (Map.Entry<K, V> e : m.entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    /**
     * True if the key is present.
     */
    public boolean contains(K key) {
        // True even when the key holds no values.
        return map.containsKey(key);
    }

    /**
     * Removes the key and all its values.
     */
    public void remove(K key) {
        map.remove(key);
    }

    /**
     * Removes one occurrence of the value; the key stays, possibly with no values.
     */
    public void remove(K key, V value) {
        List<V> values = map.get(key);
        // value is typed V, so this is List.remove(Object): it removes the first equal element,
        // never an index, even for Integer values. An absent key is a no-op.
        if (values != null)
            values.remove(value);
    }

    /**
     * The values of the key, each as often as it was added; empty if the key is absent.
     */
    public Collection<V> getValues(K key) {
        List<V> values = map.get(key);
        // For a present key this is the live list; for an absent one, a shared list that rejects
        // changes.
        return values == null ? Collections.<V>emptyList() : values;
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
