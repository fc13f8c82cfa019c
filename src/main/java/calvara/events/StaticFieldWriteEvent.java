package calvara.events;

import calvara.parse.Instance;

/**
 * A WRITE line of a static field: WRITE pkg.Class.name static value.
 */
public class StaticFieldWriteEvent extends Event {

    StaticFieldWriteEvent(String text) {
        super(text);
    }

    /**
     * @return the global instance, which stands for the static state.
     */
    public Instance getReceiver() {
        // Every static write shares this one receiver.
        return Instance.getGlobal();
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitStaticFieldWriteEvent(this);
    }
}
