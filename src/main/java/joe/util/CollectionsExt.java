package joe.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers on collections and lists of strings.
 */
public final class CollectionsExt {

    private CollectionsExt() {
        throw new IllegalStateException("no instances");
    }

    /**
     * The elements' toString, each followed by a line separator.
     */
    public static String toStringInLines(Collection<?> c) {
        // The last element is followed by a separator too. An empty collection gives an empty
        // string.
        StringBuilder b = new StringBuilder();
        for (Object o : c) {
            b.append(o).append(Util.newLine);
        }
        return b.toString();
    }

    /**
     * The toString of each element, in iteration order.
     */
    public static List<String> toStringLines(Collection<?> c) {
        List<String> result = new ArrayList<String>(c.size());
        for (Object o : c) {
            // String.valueOf writes a null element as "null".
            result.add(String.valueOf(o));
        }
        return result;
    }

    /**
     * A sorted copy of the list.
     */
    public static List<String> sort(List<String> l) {
        // Natural, case-sensitive order, e.g. "B" before "a". l is left unchanged.
        List<String> result = new ArrayList<String>(l);
        Collections.sort(result);
        return result;
    }

    /**
     * The strings separated by sep; empty for an empty list.
     */
    public static String join(String sep, List<String> l) {
        return String.join(sep, l);
    }

    /**
     * A new list with pre prepended to each string.
     */
    public static List<String> prefix(String pre, List<String> l) {
        List<String> result = new ArrayList<String>(l.size());
        for (String s : l) {
            result.add(pre + s);
        }
        return result;
    }

    /**
     * A new set with the elements of a that are not in b, in the iteration order of a.
     */
    public static <T> Set<T> diff(Set<T> a, Set<T> b) {
        Set<T> result = new LinkedHashSet<T>(a);
        // Removal goes by equals, and a and b are left unchanged.
        result.removeAll(b);
        return result;
    }

    /**
     * A new set with the elements of a followed by those of b.
     */
    public static <T> Set<T> union(Set<T> a, Set<T> b) {
        Set<T> result = new LinkedHashSet<T>(a);
        result.addAll(b);
        return result;
    }

    /**
     * Removes from the list, in place, every string that wholly matches regex; returns the list.
     */
    public static List<String> removeMatching(String regex, List<String> l) {
        // Changes l itself, so l must allow removal through its iterator. matches needs the whole
        // string, so "a.*" removes "ab" but "a" doesn't.
        for (Iterator<String> it = l.iterator(); it.hasNext();) {
            if (it.next().matches(regex))
                it.remove();
        }
        return l;
    }
}
