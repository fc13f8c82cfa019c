/*
 * Runs programs under the tracer and checks the trace file it writes. One test compares the trace
 * of calvara.C with the expected trace from ModelTests. The other checks Sample's field, static
 * field and array writes, then parses the same file back into events. traceOf traces into a file
 * and returns its text, and unspaced makes comparisons ignore spacing.
 */
package calvara.trace;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import calvara.events.ArrayStoreEvent;
import calvara.events.Event;
import calvara.events.FieldWriteEvent;
import calvara.events.StaticFieldWriteEvent;
import calvara.model.tests.ModelTests;
import calvara.parse.EventTraceParser;
import calvara.parse.IEventConsumer;

public class TraceTests extends TestCase {

    private static String traceOf(String mainClass, File file) throws Exception {
        file.deleteOnExit();
        Trace.trace(file.getPath(), mainClass, "", System.getProperty("java.class.path"));
        return Files.readString(file.toPath());
    }

    private static String unspaced(String trace) {
        // Strips spaces at the start and end of each line and collapses inner runs of spaces to
        // one, so "  WRITE  x " becomes "WRITE x".
        return trace.replaceAll("(?m)^ +| +$", "").replaceAll(" +", " ");
    }

    public void testTraceOfC() throws Exception {
        File file = File.createTempFile("calvaraC", ".trace");
        assertEquals(unspaced(ModelTests.trace1), unspaced(traceOf("calvara.C", file)));
    }

    public void testWritesReadBack() throws Exception {
        File file = File.createTempFile("Sample", ".trace");
        String trace = traceOf("calvara.sample.Sample", file);
        assertTrue(trace, trace.contains("WRITE calvara.sample.Sample.slots #1:calvara.sample.Sample #2:[I"));
        assertTrue(trace, trace.contains("ARRAYSTORE #2:[I [0] 0:int"));
        assertTrue(trace, trace.contains("WRITE calvara.sample.Sample.count static 1:int"));
        final List<Class<?>> kinds = new ArrayList<Class<?>>();
        // Records the class of each parsed event, so the assertions below can check that each of
        // the three write kinds was parsed back.
        EventTraceParser.readTraceAndCalculate(new LineNumberReader(new FileReader(file)), new IEventConsumer() {
            public void consumeEvent(Event event) {
                kinds.add(event.getClass());
            }
        });
        assertTrue(kinds.contains(FieldWriteEvent.class));
        assertTrue(kinds.contains(StaticFieldWriteEvent.class));
        assertTrue(kinds.contains(ArrayStoreEvent.class));
    }
}
