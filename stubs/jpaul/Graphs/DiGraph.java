// Stand-in for the jpaul graph library's DiGraph: only the members Calvara calls.
package jpaul.Graphs;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import jpaul.Misc.Action;
import jpaul.Misc.ActionPredicate;

/**
 * A directed graph given by its roots and a navigator. The graph is a view: it reads the
 * roots and the successors anew on each traversal. Traversals are depth-first, in the order of
 * the roots and of the successor lists, and visit each vertex once; they use an explicit
 * stack, so deep graphs do not overflow the call stack.
 */
public abstract class DiGraph<V> {
    /** Returns the vertices the graph's traversals start from. */
    public abstract Collection<V> getRoots();

    /** Returns the navigator that gives the successors of each vertex. */
    public abstract ForwardNavigator<V> getForwardNavigator();

    /**
     * Returns a graph with the given roots and navigator.
     */
    public static <V> DiGraph<V> diGraph(final Collection<V> roots, final ForwardNavigator<V> nav) {
        return new DiGraph<V>() {
            public Collection<V> getRoots() {
                return roots;
            }

            public ForwardNavigator<V> getForwardNavigator() {
                return nav;
            }
        };
    }

    /**
     * Returns all vertices reachable from the roots, roots included, in depth-first pre-order.
     */
    public Set<V> vertices() {
        return transitiveSucc(getRoots());
    }

    /**
     * Returns all vertices reachable from the given vertices, those vertices included, in
     * depth-first pre-order.
     */
    public Set<V> transitiveSucc(Collection<V> vs) {
        final Set<V> result = new LinkedHashSet<V>();
        traverse(vs, new ActionPredicate<V>() {
            public boolean actionPredicate(V v) {
                result.add(v);
                return true;
            }
        }, null);
        return result;
    }

    /**
     * Depth-first traversal from the roots: onEntry runs on a vertex before its successors are
     * read, onExit (if not null) after all its successors are done.
     */
    public void dfs(final Action<V> onEntry, Action<V> onExit) {
        traverse(getRoots(), new ActionPredicate<V>() {
            public boolean actionPredicate(V v) {
                onEntry.action(v);
                return true;
            }
        }, onExit);
    }

    /**
     * Like {@link #dfs}, but the search does not descend below a vertex whose onEntry returns
     * false; onExit (if not null) still runs for that vertex.
     */
    public void dfs2(ActionPredicate<V> onEntry, Action<V> onExit) {
        traverse(getRoots(), onEntry, onExit);
    }

    private void traverse(Collection<V> starts, ActionPredicate<V> onEntry, Action<V> onExit) {
        ForwardNavigator<V> nav = getForwardNavigator();
        Set<V> visited = new LinkedHashSet<V>();
        Deque<V> vertices = new ArrayDeque<V>();
        Deque<Iterator<V>> successors = new ArrayDeque<Iterator<V>>();
        for (V start : starts) {
            if (!visited.add(start)) continue;
            enter(start, nav, onEntry, vertices, successors);
            while (!vertices.isEmpty()) {
                Iterator<V> it = successors.peek();
                if (it.hasNext()) {
                    V next = it.next();
                    if (visited.add(next)) enter(next, nav, onEntry, vertices, successors);
                } else {
                    successors.pop();
                    V done = vertices.pop();
                    if (onExit != null) onExit.action(done);
                }
            }
        }
    }

    private void enter(V v, ForwardNavigator<V> nav, ActionPredicate<V> onEntry,
            Deque<V> vertices, Deque<Iterator<V>> successors) {
        boolean descend = onEntry.actionPredicate(v);
        vertices.push(v);
        successors.push(descend ? nav.next(v).iterator() : Collections.<V>emptyIterator());
    }
}
