// Stand-in for the jpaul library's Relation: only the members Calvara calls.
package jpaul.DataStructs;

import java.util.Collection;
import java.util.Set;

/**
 * A binary relation: each key maps to a non-empty set of values. A key whose last value is
 * removed is no longer in the relation.
 */
public abstract class Relation<K, V> {
    /** Adds the pair (key, value); returns true if it was not there. */
    public abstract boolean add(K key, V value);

    /** Removes the pair (key, value); returns true if it was there. */
    public abstract boolean remove(K key, V value);

    /** Returns the values related to key (empty if none); read-only. */
    public abstract Set<V> getValues(K key);

    /** Returns the keys that have at least one value; read-only. */
    public abstract Collection<K> keys();

    public boolean containsKey(K key) {
        return keys().contains(key);
    }

    public boolean contains(K key, V value) {
        return getValues(key).contains(value);
    }

    public boolean isEmpty() {
        return keys().isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (K key : keys()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(key).append(" -> ").append(getValues(key));
        }
        return sb.append("}").toString();
    }

    /** Returns a read-only view of the given relation; changes to it show through. */
    public static <K, V> Relation<K, V> unmodifiableRelation(final Relation<K, V> rel) {
        return new Relation<K, V>() {
            public boolean add(K key, V value) {
                throw new UnsupportedOperationException();
            }

            public boolean remove(K key, V value) {
                throw new UnsupportedOperationException();
            }

            public Set<V> getValues(K key) {
                return rel.getValues(key);
            }

            public Collection<K> keys() {
                return rel.keys();
            }
        };
    }
}
