package calvara.model;

import java.util.ArrayList;
import java.util.List;

import jpaul.DataStructs.Pair;
import jpaul.Graphs.LabeledDiGraph;

/**
 * Implements the {@code lnext} method to navigate the graph
 * from method sequence outcomes.
 *
 *
 */
final class MethodSequenceOutcomeNavigator extends
        LabeledDiGraph.LabeledForwardNavigator<MethodSequenceOutcome,Transition> {
    /**
     *
     *
     * @param cur
     *            the outcome we use to start the graph navigation. It cannot
     *            be null.
     * @return the method sequences that leave from the outcome and their
     *         targets. It returns a non-null value.
     */
    @Override
    public List<Pair<MethodSequenceOutcome,Transition>> lnext(final MethodSequenceOutcome cur) {
        // A null outcome is rejected at once rather than surfacing later as a failure inside the
        // walk.
        if (cur == null) {
            throw new IllegalStateException("outcome should not be null");
        }

        final List<Pair<MethodSequenceOutcome,Transition>> result = new ArrayList<Pair<MethodSequenceOutcome,Transition>>(
                cur.getOutgoing().size());

        // Distinct transitions might have the same target
        for (Transition t : cur.getOutgoing()) {
            // One pair per transition, so a target reached by two transitions appears twice.
            result.add(new Pair<MethodSequenceOutcome,Transition>(t.getTarget(), t));
        }
        return result;
    }
}
