/*
 * Works out which method parameter positions are pure or impure by replaying an event trace file.
 * Each pass reads the whole file and hands every event first to a purity visitor and then to a
 * heap-building visitor that share one fresh heap, so the tracker sees the heap as it was before
 * that event. Impure positions found in a pass are added to a shared set that seeds the next pass.
 * In backwards mode, passes repeat until that set stops growing. Results are stored as
 * unmodifiable sets.
 */
package calvara.purity.reachability;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

import joe.util.CollectionsExt;
import joe.util.Files;
import joe.util.ParamPosition;

import jpaul.DataStructs.Pair;

import calvara.events.ArrayStoreEvent;
import calvara.events.CtorExitEvent;
import calvara.events.Event;
import calvara.events.EventVisitor;
import calvara.events.FieldWriteEvent;
import calvara.events.MethodExitEvent;
import calvara.events.MethodOrCtorEntryEvent;
import calvara.events.MethodOrCtorEvent;
import calvara.events.StaticFieldWriteEvent;
import calvara.parse.EventTraceParser;
import calvara.parse.IEventConsumer;
import calvara.parse.Instance;
import calvara.purity.IHeap;
import calvara.purity.PurityFileReader;

public final class OfflinePurityAnalyzer {

    private final Set<ParamPosition> pureResult, nonPureResult, preComputedNonPure, preComputedPure;

    /**
     * Reads the precomputed impure and pure position sets from the two files and then delegates to
     * the set-based constructor.
     */
    public OfflinePurityAnalyzer(String traceFileName, String nonPurePath, String purePath, boolean backwards) throws IOException {
        this(traceFileName,
             PurityFileReader.createFromFile(nonPurePath).asParamPositionSet(),
             PurityFileReader.createFromFile(purePath).asParamPositionSet(),backwards);
    }

    public OfflinePurityAnalyzer(String traceFileName,
                                 Set<ParamPosition> preComputedNonPure,
                                 Set<ParamPosition> preComputedPure, boolean backwards)
            throws IOException {

        // onTheFlyCalculate copies both input sets before adding to them, so the caller's sets
        // stay unchanged and can still be copied below.
        Pair<Set<ParamPosition>,Set<ParamPosition>> pureAndNonPure = onTheFlyCalculate(traceFileName,backwards,preComputedNonPure,preComputedPure);

        this.preComputedNonPure = Collections.unmodifiableSet(new LinkedHashSet<ParamPosition>(preComputedNonPure));
        this.preComputedPure = Collections.unmodifiableSet(new LinkedHashSet<ParamPosition>(preComputedPure));
        // The pure result comes only from the last pass's tracker; it is not accumulated across
        // passes.
        pureResult = Collections.unmodifiableSet(pureAndNonPure.left);
        // The accumulated impure set already includes the precomputed impure positions; it is
        // passed to CollectionsExt.diff together with those positions before being wrapped.
        nonPureResult = Collections.unmodifiableSet(CollectionsExt.diff(pureAndNonPure.right, preComputedNonPure));

    }

    public Set<ParamPosition> getPreComputedNonPure() {
        return preComputedNonPure;
    }

    public Set<ParamPosition> getPreComputedPure() {
        return preComputedPure;
    }

    public Set<ParamPosition> getPureMethods() {
        return pureResult;
    }

    public Set<ParamPosition> getNonPureMethods() {
        return nonPureResult;
    }

    private Pair<Set<ParamPosition>,Set<ParamPosition>> onTheFlyCalculate(String tracepath,
                                              boolean backwards,
                                              Collection<? extends ParamPosition> preComputedNonPure,
                                              Collection<? extends ParamPosition> preComputedPure)
            throws IOException {
        Set<ParamPosition> accNonPure = new LinkedHashSet<ParamPosition>(preComputedNonPure);
        Set<ParamPosition> accPure = new LinkedHashSet<ParamPosition>(preComputedPure);
        // The first pass always runs, and it is the only pass when backwards is false.
        PurityTrackerEventVisitor purityVisitor = oneIteration(tracepath,accNonPure,accPure);
        if (backwards) {
            // Passes repeat until one finds no impure position beyond those already known.
            boolean fixPoint = false;
            while (!fixPoint) {
                // Positions are only ever added to accNonPure, so an unchanged size means no new
                // impure position. For example, sizes 3, 5, 5 stop after the pass that found
                // nothing new. In backwards mode at least two passes run.
                int known = accNonPure.size();
                purityVisitor = oneIteration(tracepath,accNonPure,accPure);
                fixPoint = accNonPure.size() == known;
            }
        }
        // The left side holds the pure positions from the last pass; the right side holds all
        // accumulated impure positions.
        return new Pair<Set<ParamPosition>,Set<ParamPosition>>(purityVisitor.getPureMethods(),accNonPure);
    }

    private PurityTrackerEventVisitor oneIteration(String tracepath, Set<ParamPosition> accNonPure, Set<ParamPosition> accPure)
            throws IOException {
        // The visitor's tracker copies accNonPure when it is built, so the addAll below only
        // affects the next pass, not this one.
        final PurityTrackerEventVisitor purityVisitor = onTheFlyPurityIteration(tracepath,accNonPure,accPure);
        accNonPure.addAll(purityVisitor.getNonPureMethods());
        return purityVisitor;
    }

    private PurityTrackerEventVisitor onTheFlyPurityIteration(String tracepath,
                                                                 Set<ParamPosition> initNonPure,
                                                                 Set<ParamPosition> initPure)
            throws IOException {
        // A new heap for each pass, so no object state carries over from an earlier pass.
        final OfflineHeapConstructionVisitor heapConstructor = new OfflineHeapConstructionVisitor();
        final PurityTrackerEventVisitor purityVisitor = new PurityTrackerEventVisitor(heapConstructor.getHeap(), initNonPure, initPure);
        LineNumberReader traceReader = Files.getFileReader(tracepath);
        EventTraceParser.readTraceAndCalculate(traceReader, new IEventConsumer() {
            public void consumeEvent(Event event) {
                // The purity visitor runs before the heap is updated, so a write is checked
                // against the heap as it stood before that write.
                event.accept(purityVisitor);
                event.accept(heapConstructor);
            }
        });
        return purityVisitor;
    }

    private static final class PurityTrackerEventVisitor extends EventVisitor {

        private final OfflinePurityTracker tracker;

        /**
         * Entry events whose matching exit has not been seen yet, with the innermost call on top.
         */
        private final Stack<MethodOrCtorEntryEvent> callStack;

        public PurityTrackerEventVisitor(IHeap<Instance> heap,Set<ParamPosition> preComputedNonPure,Set<ParamPosition> preComputedPure) {
            this.tracker = new OfflinePurityTracker(heap,preComputedNonPure,preComputedPure);
            this.callStack = new Stack<MethodOrCtorEntryEvent>();
        }

        @Override
        public void visitFieldWriteEvent(FieldWriteEvent event) {
            tracker.foundWrite(event);
        }

        @Override
        public void visitMethodOrCtorEntryEvent(MethodOrCtorEntryEvent event) {
            callStack.push(event);
            tracker.foundEntry(event);
        }

        @Override
        public void visitMethodExitEvent(MethodExitEvent event) {
            visitMethodOrCtorExitEvent(event);
        }

        @Override
        public void visitCtorExitEvent(CtorExitEvent event) {
            visitMethodOrCtorExitEvent(event);
        }

        @Override
        public void visitArrayStore(ArrayStoreEvent event) {
            tracker.foundArrayStore(event);
        }

        private void visitMethodOrCtorExitEvent(MethodOrCtorEvent event) {
            popUntilMatchingEntry(event);
            tracker.foundExit(event);
        }

        /**
         * Pops entries until one has the exit's call id, and reports each skipped entry to the
         * tracker as exited. With stack [A(1), B(2), C(3)] and an exit for id 1, C and then B are
         * reported as exited and A is popped as the match. Calling this on an empty stack makes
         * pop throw.
         */
        private void popUntilMatchingEntry(MethodOrCtorEvent event) {
            MethodOrCtorEntryEvent top = callStack.pop();
            while (!callStack.isEmpty() && top.getCallId() != event.getCallId()) {
                tracker.foundExit(top);
                top = callStack.pop();
            }
            // Throws if the stack ran out without a match.
            if (callStack.isEmpty() && top.getCallId() != event.getCallId())
                throw new IllegalStateException("Unfound entry event for exit. Exit: "+event);
        }

        public Set<ParamPosition> getPureMethods() {
            return tracker.getPureParameters();
        }

        public Set<ParamPosition> getNonPureMethods() {
            return tracker.getImpureParameters();
        }

        /**
         * Static field writes go to the tracker's separate StaticFieldWriteEvent overload.
         */
        @Override
        public void visitStaticFieldWriteEvent(StaticFieldWriteEvent event) {
            tracker.foundWrite(event);
        }
    }

}
