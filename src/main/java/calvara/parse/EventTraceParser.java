package calvara.parse;

import java.io.IOException;
import java.io.LineNumberReader;

import calvara.events.Event;

/**
 * Reads a trace line by line and hands each event to a consumer.
 */
public final class EventTraceParser {

    private EventTraceParser() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Gives consumer the event of every non-blank line, in order, then closes the reader.
     */
    public static void readTraceAndCalculate(LineNumberReader trace, IEventConsumer consumer) throws IOException {
        try {
            for (String line = trace.readLine(); line != null; line = trace.readLine()) {
                // Whitespace-only lines are skipped, not handed to the event parser.
                if (line.trim().length() > 0)
                    consumer.consumeEvent(Event.createFromTraceLine(line));
            }
        } finally {
            // Closed even when parsing or the consumer throws; the exception still propagates.
            trace.close();
        }
    }
}
