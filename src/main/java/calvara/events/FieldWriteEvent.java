package calvara.events;

import java.lang.reflect.Field;
import java.util.List;

import joe.util.FieldSignature;

import calvara.parse.Instance;

/**
 * A WRITE line of an instance field: the field as pkg.Class.name, the receiver and the value
 * written.
 */
public class FieldWriteEvent extends Event {

    private final String fullFieldName;
    private final Field field;
    private final Instance receiver;
    private final Instance writtenValue;

    FieldWriteEvent(String text, List<String> tokens) {
        super(text);
        // Kept as written in the trace, alongside the resolved field.
        this.fullFieldName = tokens.get(1);
        this.field = FieldSignature.valid_signature(fullFieldName).getField();
        // Always parsed as an object. Static writes never reach here, because createFromTraceLine
        // routes them to StaticFieldWriteEvent.
        this.receiver = Instance.getInstance(tokens.get(2), null);
        // The value written is typed by the field's declared type.
        this.writtenValue = Instance.getInstance(tokens.get(3), field.getType());
    }

    public Field getField() {
        return field;
    }

    /**
     * @return the field as the trace names it, pkg.Class.name.
     */
    public String getFullFieldName() {
        return fullFieldName;
    }

    public Instance getReceiver() {
        return receiver;
    }

    public Instance getWrittenValue() {
        return writtenValue;
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitFieldWriteEvent(this);
    }
}
