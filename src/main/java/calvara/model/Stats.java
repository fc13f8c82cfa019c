package calvara.model;

import java.util.LinkedHashMap;
import java.util.Map;

import joe.util.Util;

/**
 * Size of the last model that updated it: states and transitions per modelled class.
 */
public final class Stats {

    /**
     * One shared instance; update and toString synchronize on it.
     */
    private static final Stats instance = new Stats();

    /**
     * Class name to its number of states and of transitions.
     */
    private final Map<String, int[]> counts = new LinkedHashMap<String, int[]>();

    private Stats() {
    }

    public static Stats getInstance() {
        return instance;
    }

    /**
     * Replaces the counts with those of the given class models.
     */
    synchronized void update(Iterable<? extends ClassModel> classModels) {
        // Cleared first so no class of an earlier model remains.
        counts.clear();
        for (ClassModel cm : classModels) {
            int transitions = 0;
            // Each transition is counted once, from its source outcome's outgoing list.
            for (MethodSequenceOutcome outcome : cm.toLabeledDiGraph().vertices())
                transitions += outcome.getOutgoing().size();
            counts.put(cm.getTypeInfo().getName(),
                    new int[] { cm.toLabeledDiGraph().vertices().size(), transitions });
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder b = new StringBuilder();
        int states = 0;
        int transitions = 0;
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            b.append(e.getKey()).append(": ").append(e.getValue()[0]).append(" states, ")
                .append(e.getValue()[1]).append(" transitions").append(Util.newLine);
            states += e.getValue()[0];
            transitions += e.getValue()[1];
        }
        // The totals are summed over all classes and appended after the per-class lines.
        return b.append(counts.size()).append(" classes: ").append(states).append(" states, ")
            .append(transitions).append(" transitions").toString();
    }
}
