package calvara.purity.callgraph;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import joe.main.utilities.ParameterClassification;
import joe.util.ParamPosition;

/**
 * Interprocedural propagation of mutability over the parameter graphs.
 */
public final class PropagateImpurity {

    private PropagateImpurity() {
        // static utilities only
    }

    /**
     * Marks as mutable every caller position whose value flows, directly or through further
     * calls, into a mutable position of the unaliased graph. Positions already classified keep
     * their classification, so nothing is ever removed from <code>pc</code>, which is updated in
     * place.
     * 
     * The aliased graph is not used: its extra edges come from values that merely may alias
     * through method calls, and would make positions mutable that need not be.
     */
    public static void propagateForFramework(ParameterGraph unaliased,
            ParameterGraph aliased, ParameterClassification pc) {
        Set<ParamPosition> mutable = pc.getMutable();
        // Immutable positions are in here too, so they are never turned mutable. Each position
        // enters the work list at most once, so cycles end.
        Set<ParamPosition> classified = new HashSet<ParamPosition>(pc.getImmutable());
        classified.addAll(mutable);

        LinkedList<ParameterNode> work = new LinkedList<ParameterNode>();
        for (ParameterNode node : unaliased.getNodes()) {
            // Seeds the work list with the nodes already marked mutable.
            if (mutable.contains(node.getParamPosition())) {
                work.add(node);
            }
        }

        Set<ParamPosition> newMutable = new LinkedHashSet<ParamPosition>();
        while (!work.isEmpty()) {
            // Breadth-first: follows each node's edges to the callers passing values into it.
            for (ParameterNode caller : work.removeFirst().getInvocations()) {
                ParamPosition pp = caller.getParamPosition();
                if (classified.add(pp)) {
                    newMutable.add(pp);
                    work.add(caller);
                }
            }
        }
        // New positions are added only after the walk, so pc is not changed during it.
        pc.addAllMutable(newMutable);
    }
}
