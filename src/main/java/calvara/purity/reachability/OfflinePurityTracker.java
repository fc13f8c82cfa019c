/*
 * Adapts trace events to AbstractPurityTracker. Every handler rejects null events, logs when
 * verbose is set, and then passes either the written-to object or the signature, receiver and
 * argument array to the superclass. The initial impure and pure sets are copied and fixed at
 * construction. No call stack text is available, and test timeouts are ignored.
 */
package calvara.purity.reachability;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;

import calvara.events.ArrayStoreEvent;
import calvara.events.Event;
import calvara.events.FieldWriteEvent;
import calvara.events.MethodOrCtorEvent;
import calvara.events.StaticFieldWriteEvent;
import calvara.parse.Instance;
import calvara.purity.AbstractPurityTracker;
import calvara.purity.IHeap;

final class OfflinePurityTracker extends AbstractPurityTracker<Instance> {

    private final Set<ParamPosition> preComputedNonPure, preComputedPure;

    public OfflinePurityTracker(IHeap<Instance> heap, Set<ParamPosition> preComputedNonPure, Set<ParamPosition> preComputedPure) {
        super(heap);
        // The copies mean that later growth of the caller's sets, such as the analyzer's
        // accumulated impure set, is not seen during this tracker's pass.
        this.preComputedNonPure = Collections.unmodifiableSet(new LinkedHashSet<ParamPosition>(preComputedNonPure));
        this.preComputedPure = Collections.unmodifiableSet(new LinkedHashSet<ParamPosition>(preComputedPure));
    }

    private void checkEvent(Event event) {
        if (event == null)
            throw new IllegalArgumentException("event cannnot be null");
    }

    /**
     * Handle a field write event.
     *
     * @param event
     */
    public void foundWrite(FieldWriteEvent event) {
        checkEvent(event);
        if (verbose)
            System.out.print("PURITY: Processing Field Write event " + event);
        // Only the receiver is marked as modified; the written value is not.
        updateModified(event.getReceiver());
    }

    /**
     * Handle an array store event.
     *
     * @param event
     */
    public void foundArrayStore(ArrayStoreEvent event) {
        checkEvent(event);
        if (verbose)
            System.out.print("PURITY: Processing Array Store event " + event);
        updateModified(event.getArray());
    }

    /**
     * Handle a method entry event.
     *
     * @param event
     */
    public void foundEntry(MethodOrCtorEvent event) {
        checkEvent(event);
        if (verbose)
            System.out.println("PURITY: Processing Entry event " + event);
        MethodOrCtorSignature methodSignature = event.getMethodOrCtorSignature();
        Instance receiver = event.getReceiver();
        // Converts the parameter collection to an array in its own order, for the superclass's
        // array-based overload.
        Instance[] args = event.getParameters().toArray(new Instance[0]);
        foundEntry(receiver, methodSignature, args);
    }

    /**
     * Handle a method exit event.
     *
     * @param event
     */
    public void foundExit(MethodOrCtorEvent event) {
        checkEvent(event);
        if (verbose)
            System.out.println("PURITY: Processing Exit event " + event);
        MethodOrCtorSignature methodSignature = event.getMethodOrCtorSignature();
        Instance receiver = event.getReceiver();
        Instance[] args = event.getParameters().toArray(new Instance[0]);
        foundExit(receiver,methodSignature,args);
    }

    @Override
    protected Set<ParamPosition> getAllInitiallyImpure() {
        // Returns the same read-only copy on every call.
        return preComputedNonPure;
    }

    @Override
    protected Set<ParamPosition> getAllInitiallyPure() {
        return preComputedPure;
    }

    @Override
    protected String getCallStackString() {
        // This tracker keeps no call stack of its own, so it returns fixed text.
        return "CallStack unavailable";
    }

    @Override
    protected void handleTestTimeout() {
        // nothing to do
    }

    public void foundWrite(StaticFieldWriteEvent event) {
        checkEvent(event);
        if (verbose)
            System.out.print("PURITY: Processing Static Field Write event " + event);
        // Like instance field writes, a static field write marks the event's receiver as modified.
        updateModified(event.getReceiver());
    }

}
