package calvara.model;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;

import calvara.events.CtorExitEvent;
import calvara.events.MethodExitEvent;
import calvara.events.MethodOrCtorEntryEvent;
import calvara.events.MethodOrCtorEvent;
import calvara.parse.Instance;
import calvara.parse.InstancePositionSet;

/**
 * Adds the history of one object to a class model. The object starts in the empty sequence
 * outcome. Each completed call leads from the outcome the object was in when the call was
 * entered to an outcome after it, and the object is then in that outcome; calls nested in a
 * call thus start from the same outcome as the call around them.
 *
 * A call equal to a transition that already leaves the source outcome (same signature, object
 * at the same positions) takes that transition, whose guard then also allows the call's values.
 * A call equal to a transition that enters the source outcome loops back to the source, so
 * repeating a call does not grow the model.
 */
public final class ModelCreator {

    private ModelCreator() {
        // The class has only static methods; calling the constructor, even reflectively, throws.
        throw new IllegalStateException("no instances");
    }

    public static void addHistory(ClassModel model, ObjectHistory history) {
        List<MethodOrCtorEvent> events = history.getEvents();
        // sources[i] is the outcome the object was in when entry i was seen. It is filled only at
        // entry indices.
        MethodSequenceOutcome[] sources = new MethodSequenceOutcome[events.size()];
        Deque<Integer> open = new ArrayDeque<Integer>();
        MethodSequenceOutcome current = model.getEmptySequenceOutcome();
        for (int i = 0; i < events.size(); i++) {
            MethodOrCtorEvent event = events.get(i);
            if (event instanceof MethodOrCtorEntryEvent) {
                sources[i] = current;
                open.push(i);
            } else {
                int entry = ObjectHistory.matchEntry(events, open, event);
                // An outer call starts from the outcome saved at its entry, not from outcomes
                // reached by its nested calls. An exit without an entry starts from current.
                current = take(model, entry < 0 ? current : sources[entry], event,
                        history.getInstance());
            }
        }
    }

    /**
     * Takes the call that exit ends from source, and returns the outcome it leads to.
     */
    private static MethodSequenceOutcome take(ClassModel model, MethodSequenceOutcome source,
            MethodOrCtorEvent exit, Instance instance) {
        InstancePositionSet positions = ObjectHistory.getPositions(instance, exit);
        // The first matching outgoing transition is taken, and its guard is widened to allow this
        // call.
        for (Transition t : source.getOutgoing()) {
            if (isSameCall(t, exit, positions)) {
                t.getGuard().update(exit, instance);
                return t.getTarget();
            }
        }
        MethodSequenceOutcome target = null;
        // A matching incoming transition makes the new transition a loop on source, so repeating a
        // call adds no outcome.
        for (Transition t : source.getIncoming()) {
            if (isSameCall(t, exit, positions))
                target = source;
        }
        if (target == null)
            target = new MethodSequenceOutcome(model);
        Transition t;
        // MethodTransition throws if the exit's signature resolves to no method.
        if (exit instanceof CtorExitEvent)
            t = new ConstructorTransition((CtorExitEvent) exit, source, target, instance);
        else
            t = new MethodTransition((MethodExitEvent) exit, source, target, instance);
        source.getOutgoing().add(t);
        target.getIncoming().add(t);
        return target;
    }

    private static boolean isSameCall(Transition t, MethodOrCtorEvent exit, InstancePositionSet positions) {
        InstancePositionSet p = t.getInstancePositionSet();
        return t.getSignature().equals(exit.getMethodOrCtorSignature())
            && p.containsReceiver() == positions.containsReceiver()
            && p.containsReturnValue() == positions.containsReturnValue()
            && new HashSet<Integer>(p.getParams()).equals(new HashSet<Integer>(positions.getParams()));
    }
}
