package calvara.events;

import java.util.List;

/**
 * A GC line: GC #id, the object with that id was collected.
 */
public class GCEvent extends Event {

    private final Integer objectId;

    GCEvent(String text, List<String> tokens) {
        super(text);
        // Drops the leading #: "#12" gives 12. A non-number throws NumberFormatException.
        this.objectId = Integer.valueOf(tokens.get(1).substring(1));
    }

    /**
     * @return the collected object's id, equal to the UID of its instances.
     */
    public Object getObjectId() {
        return objectId;
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitGC(this);
    }
}
