package calvara.events;

import java.lang.reflect.Field;
import java.util.List;

import joe.util.FieldSignature;

import calvara.parse.Instance;

/**
 * A READ line: the field as pkg.Class.name, the receiver (or static) and the value read.
 */
public class FieldReadEvent extends Event {

    private final Field field;
    private final Instance receiver;
    private final Instance readValue;

    FieldReadEvent(String text, List<String> tokens) {
        super(text);
        this.field = FieldSignature.valid_signature(tokens.get(1)).getField();
        // The token "static" in the receiver slot leaves the receiver null.
        this.receiver = tokens.get(2).equals("static") ? null : Instance.getInstance(tokens.get(2), null);
        // The value read is typed by the field's declared type, so the field must resolve first.
        this.readValue = Instance.getInstance(tokens.get(3), field.getType());
    }

    public Field getField() {
        return field;
    }

    /**
     * @return the object read from; null for a static field.
     */
    public Instance getReceiver() {
        return receiver;
    }

    public Instance getReadValue() {
        return readValue;
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitFieldReadEvent(this);
    }
}
