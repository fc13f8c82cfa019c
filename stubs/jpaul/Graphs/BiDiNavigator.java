// Stand-in for the jpaul graph library's BiDiNavigator: only the members Calvara calls.
package jpaul.Graphs;

import java.util.List;

/**
 * Gives both the successors and the predecessors of a vertex in a directed graph.
 */
public interface BiDiNavigator<V> extends ForwardNavigator<V> {
    /** Returns the predecessors of vertex, in a fixed order. */
    List<V> prev(V vertex);
}
