package calvara.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import joe.util.MethodOrCtorSignature;

import calvara.events.MethodOrCtorEntryEvent;
import calvara.events.MethodOrCtorEvent;
import calvara.parse.Instance;
import calvara.parse.InstancePositionSet;
import calvara.purity.PurityInfo;

/**
 * The calls one object took part in, as entry and exit events in trace order. Calls that leave
 * the object as it was are dropped, entry and exit together: those the purity information marks
 * pure at every position the object holds in them, and the superclass constructors that run on
 * the object while it is being built.
 */
public final class ObjectHistory {

    private final Instance instance;

    private final List<MethodOrCtorEvent> events;

    public ObjectHistory(Instance instance, List<MethodOrCtorEvent> events, PurityInfo purityInfo) {
        this.instance = instance;
        // Events are marked null in a copy so indices stay aligned with events while entries are
        // looked up. The nulls are removed after the loop.
        List<MethodOrCtorEvent> kept = new ArrayList<MethodOrCtorEvent>(events);
        Deque<Integer> open = new ArrayDeque<Integer>();
        for (int i = 0; i < events.size(); i++) {
            MethodOrCtorEvent event = events.get(i);
            if (event instanceof MethodOrCtorEntryEvent) {
                open.push(i);
                continue;
            }
            // Matched for every exit, kept or not, so the open stack stays in step with the trace.
            int entry = matchEntry(events, open, event);
            if (isLeftOut(event, purityInfo)) {
                kept.set(i, null);
                // An exit with no matching entry drops only itself.
                if (entry >= 0)
                    kept.set(entry, null);
            }
        }
        kept.removeAll(Collections.singleton(null));
        this.events = kept;
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * The kept entry and exit events, in trace order.
     */
    public List<MethodOrCtorEvent> getEvents() {
        return Collections.unmodifiableList(events);
    }

    private boolean isLeftOut(MethodOrCtorEvent exit, PurityInfo purityInfo) {
        MethodOrCtorSignature sig = exit.getMethodOrCtorSignature();
        InstancePositionSet positions = getPositions(instance, exit);
        // A constructor of another class run on the object as receiver, such as a superclass
        // constructor, is dropped.
        if (sig.isConstructor() && positions.containsReceiver()
                && !sig.getDeclaredClass().equals(instance.getTypeInfo()))
            return true;
        return purityInfo.isPureMethodSignature(positions, sig);
    }

    /**
     * Finds, among the open entries (indices into events, innermost first), the entry of the call
     * that exit ends: same call id and signature. That entry and the entries opened after it
     * (calls left by an exception) are closed. Returns the entry's index, or -1 when no open
     * entry matches; the open entries then stay as they are.
     */
    static int matchEntry(List<MethodOrCtorEvent> events, Deque<Integer> open, MethodOrCtorEvent exit) {
        int depth = 0;
        // push adds at the head, so iteration runs innermost first. depth counts the entries above
        // the match.
        for (Iterator<Integer> it = open.iterator(); it.hasNext(); depth++) {
            int index = it.next();
            MethodOrCtorEvent entry = events.get(index);
            if (entry.getCallId() == exit.getCallId()
                    && entry.getMethodOrCtorSignature().equals(exit.getMethodOrCtorSignature())) {
                // Pops the match and every entry above it: at depth 2, three entries are popped.
                for (int i = 0; i <= depth; i++)
                    open.pop();
                return index;
            }
        }
        return -1;
    }

    /**
     * Positions the instance holds in the event: receiver, return value, parameter indices.
     */
    static InstancePositionSet getPositions(Instance instance, MethodOrCtorEvent event) {
        Set<Integer> params = new LinkedHashSet<Integer>();
        List<Instance> parameters = event.getParameters();
        for (int i = 0; i < parameters.size(); i++) {
            // An object passed in several slots gets every index.
            if (instance.equals(parameters.get(i)))
                params.add(i);
        }
        return new InstancePositionSet(instance.equals(event.getReceiver()),
                instance.equals(event.getReturnValue()), params, false);
    }
}
