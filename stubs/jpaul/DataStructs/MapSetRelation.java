// Stand-in for the jpaul library's MapSetRelation: only the members Calvara calls.
package jpaul.DataStructs;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Relation} kept as a map from each key to its set of values, in insertion order.
 */
public class MapSetRelation<K, V> extends Relation<K, V> {
    private final Map<K, Set<V>> map = new LinkedHashMap<K, Set<V>>();

    public boolean add(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            values = new LinkedHashSet<V>();
            map.put(key, values);
        }
        return values.add(value);
    }

    public boolean remove(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null || !values.remove(value)) return false;
        if (values.isEmpty()) map.remove(key);
        return true;
    }

    public Set<V> getValues(K key) {
        Set<V> values = map.get(key);
        return values == null ? Collections.<V>emptySet() : Collections.unmodifiableSet(values);
    }

    public Collection<K> keys() {
        return Collections.unmodifiableSet(map.keySet());
    }
}
