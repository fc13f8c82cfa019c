// Stand-in for the jpaul graph library's LabeledDiGraph: only the members Calvara calls.
package jpaul.Graphs;

import java.util.ArrayList;
import java.util.List;

import jpaul.DataStructs.Pair;

/**
 * A directed graph whose edges carry labels. Its forward navigator is normally a
 * {@link LabeledForwardNavigator}, which also gives the labels.
 */
public abstract class LabeledDiGraph<V, L> extends DiGraph<V> {

    /**
     * A navigator that gives, for a vertex, its outgoing edges as (target, label) pairs.
     */
    public abstract static class LabeledForwardNavigator<V, L> implements ForwardNavigator<V> {
        /** Returns one (target, label) pair per outgoing edge of vertex. */
        public abstract List<Pair<V, L>> lnext(V vertex);

        /** Returns the targets of the edges {@link #lnext} gives, in the same order. */
        public List<V> next(V vertex) {
            List<Pair<V, L>> edges = lnext(vertex);
            List<V> result = new ArrayList<V>(edges.size());
            for (Pair<V, L> edge : edges) {
                result.add(edge.left);
            }
            return result;
        }
    }
}
