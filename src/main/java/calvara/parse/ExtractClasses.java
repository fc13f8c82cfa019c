package calvara.parse;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

import calvara.events.Event;
import calvara.events.MethodOrCtorEntryEvent;
import calvara.events.MethodOrCtorEvent;

/**
 * Finds from a trace the classes that one class depends on.
 */
public final class ExtractClasses {

    private ExtractClasses() {
        throw new IllegalStateException("no instances");
    }

    /**
     * The declaring classes of the calls made while a method of className runs, and the classes
     * of the objects passed to or returned from its methods (element classes for arrays), in
     * order of first appearance; className itself is left out. Closes the reader.
     */
    public static Set<String> getDependentClasses(LineNumberReader trace, final String className) throws IOException {
        final Set<String> result = new LinkedHashSet<String>();
        final Stack<MethodOrCtorEntryEvent> open = new Stack<MethodOrCtorEntryEvent>();
        // How many of the open calls are calls of className's methods.
        final int[] inside = { 0 };
        EventTraceParser.readTraceAndCalculate(trace, new IEventConsumer() {
            public void consumeEvent(Event event) {
                if (!(event instanceof MethodOrCtorEvent))
                    return;
                MethodOrCtorEvent call = (MethodOrCtorEvent) event;
                String declaring = call.getMethodOrCtorSignature().getDeclaredClass().getName();
                boolean own = declaring.equals(className);
                if (call instanceof MethodOrCtorEntryEvent) {
                    // Tested before this entry is counted, so a top-level call of className does
                    // not add its own class.
                    if (inside[0] > 0)
                        result.add(declaring);
                    open.push((MethodOrCtorEntryEvent) call);
                    if (own)
                        inside[0]++;
                } else {
                    // Entries above the matching one were left without an exit (by an exception).
                    int match = open.size() - 1;
                    // Search from the top of the stack for the entry this exit closes.
                    while (match >= 0 && !open.get(match).matches(call))
                        match--;
                    // Pops the match and everything above it. With no match (match is -1) nothing
                    // is popped and the depth stays.
                    while (match >= 0 && open.size() > match) {
                        if (open.pop().getMethodOrCtorSignature().getDeclaredClass().getName().equals(className))
                            inside[0]--;
                    }
                }
                // For className's calls both entry and exit events add classes: parameters from
                // either, the return value only where it is set.
                if (own) {
                    for (Instance i : call.getParameters())
                        addObjectClass(i, result);
                    if (call.getReturnValue() != null)
                        addObjectClass(call.getReturnValue(), result);
                }
            }
        });
        result.remove(className);
        return result;
    }

    private static void addObjectClass(Instance instance, Set<String> result) {
        if (instance.isNull())
            return;
        Class<?> c = instance.getTypeInfo();
        // Example: int[][] reduces to int, which is primitive and left out.
        while (c.isArray())
            c = c.getComponentType();
        if (!c.isPrimitive())
            result.add(c.getName());
    }
}
