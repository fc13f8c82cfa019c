// Stand-in for the jpaul graph library's ForwardNavigator: only the members Calvara calls.
package jpaul.Graphs;

import java.util.List;

/**
 * Gives the successors of a vertex in a directed graph.
 */
public interface ForwardNavigator<V> {
    /** Returns the successors of vertex, in a fixed order. */
    List<V> next(V vertex);
}
