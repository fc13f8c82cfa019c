package calvara.purity.callgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import joe.util.MethodOrCtorSignature;
import joe.util.Position;

import jpaul.Graphs.DiGraph;
import jpaul.Graphs.ForwardNavigator;

/**
 * The positions of the analysed methods, each linked to the caller positions whose values flow
 * into it. Built by {@link CallGraphGenerator}.
 */
public final class ParameterGraph implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by signature, then position, so each position has exactly one node. ParameterNode
     * compares by identity and relies on this.
     */
    private final Map<MethodOrCtorSignature, Map<Position, ParameterNode>> nodes = new LinkedHashMap<MethodOrCtorSignature, Map<Position, ParameterNode>>();

    /**
     * Returns the node of the given position, creating it if necessary.
     */
    public ParameterNode getParameterNode(MethodOrCtorSignature sig, Position pos) {
        Map<Position, ParameterNode> positions = nodes.get(sig);
        if (positions == null) {
            positions = new LinkedHashMap<Position, ParameterNode>();
            nodes.put(sig, positions);
        }
        ParameterNode node = positions.get(pos);
        if (node == null) {
            node = new ParameterNode(sig, pos);
            positions.put(pos, node);
        }
        return node;
    }

    /**
     * Returns all nodes, in the order they were created.
     */
    public List<ParameterNode> getNodes() {
        // A new list each call. Nodes are grouped by signature in first-use order, then by
        // position in creation order.
        List<ParameterNode> all = new ArrayList<ParameterNode>();
        for (Map<Position, ParameterNode> positions : nodes.values()) {
            all.addAll(positions.values());
        }
        return all;
    }

    /**
     * Returns this graph with an edge from each callee node to each of its caller nodes.
     */
    public DiGraph<ParameterNode> toDiGraph() {
        return DiGraph.diGraph(getNodes(), new ForwardNavigator<ParameterNode>() {
            public List<ParameterNode> next(ParameterNode node) {
                // Copied so the successor list is detached from the node's live set. Edges go from
                // callee to caller.
                return new ArrayList<ParameterNode>(node.getInvocations());
            }
        });
    }
}
