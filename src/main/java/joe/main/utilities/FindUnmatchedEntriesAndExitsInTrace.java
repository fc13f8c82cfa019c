package joe.main.utilities;

import java.io.IOException;
import java.util.Stack;

import joe.util.Files;

import calvara.events.Event;
import calvara.events.MethodOrCtorEntryEvent;
import calvara.events.MethodOrCtorEvent;
import calvara.parse.EventTraceParser;
import calvara.parse.IEventConsumer;

/**
 * Reports the calls of a trace whose ENTER or EXIT line is missing.
 */
public final class FindUnmatchedEntriesAndExitsInTrace {

    private FindUnmatchedEntriesAndExitsInTrace() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Prints each ENTER without its EXIT and each EXIT without its ENTER; an entry and an exit
     * match when they have the same call id and signature.
     */
    public static void findUnmatchedEntriesExits(String tracePath) throws IOException {
        // Entries not yet exited, with the innermost on top.
        final Stack<MethodOrCtorEntryEvent> open = new Stack<MethodOrCtorEntryEvent>();
        EventTraceParser.readTraceAndCalculate(Files.getFileReader(tracePath), new IEventConsumer() {
            public void consumeEvent(Event event) {
                // Entries are tested first; any other method or constructor event counts as an
                // exit.
                if (event instanceof MethodOrCtorEntryEvent) {
                    open.push((MethodOrCtorEntryEvent) event);
                } else if (event instanceof MethodOrCtorEvent) {
                    // The search runs from the top down, so an exit still finds its entry when
                    // inner calls above it lost their exits.
                    int match = open.size() - 1;
                    while (match >= 0 && !open.get(match).matches((MethodOrCtorEvent) event))
                        match--;
                    // An exit that matches no open entry leaves the stack as it is.
                    if (match < 0)
                        System.out.println("Unmatched exit: " + event);
                    // Entries above the matching one have no exit.
                    while (match >= 0 && open.size() > match + 1)
                        System.out.println("Unmatched entry: " + open.pop());
                    if (match >= 0)
                        open.pop();
                }
            }
        });
        // Entries still open at the end of the trace never exited. They are printed outermost
        // first.
        for (MethodOrCtorEntryEvent entry : open)
            System.out.println("Unmatched entry: " + entry);
    }
}
