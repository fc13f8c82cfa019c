package calvara.purity.callgraph;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;

/**
 * A node of a {@link ParameterGraph}: one position of one method. It records the caller
 * positions whose values flow into this position.
 * 
 * Nodes are compared by identity; the graph holds one node per position.
 */
public final class ParameterNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MethodOrCtorSignature signature;

    private final Position position;

    /**
     * equals is not overridden, so the set drops only the same node object added again; insertion
     * order is kept.
     */
    private final Set<ParameterNode> invocations = new LinkedHashSet<ParameterNode>();

    ParameterNode(MethodOrCtorSignature signature, Position position) {
        this.signature = signature;
        this.position = position;
    }

    /**
     * Records that the value at the caller position <code>callerNode</code> flows into this
     * position. Each caller node is kept once.
     */
    public void addInvocation(ParameterNode callerNode) {
        invocations.add(callerNode);
    }

    public Set<ParameterNode> getInvocations() {
        // The live set, not a copy; adding to it changes this node.
        return invocations;
    }

    public ParamPosition getParamPosition() {
        // Computed anew on each call.
        return ParamPosition.getParamPosition(position, signature);
    }

    @Override
    public String toString() {
        return signature.asString() + " " + position.asString();
    }
}
