package calvara.parse;

import calvara.events.Event;

/**
 * Receives the events of a trace, one at a time and in trace order.
 */
public interface IEventConsumer {

    /**
     * An exception thrown here ends the read; the parser closes the reader and lets it propagate.
     */
    void consumeEvent(Event event);
}
