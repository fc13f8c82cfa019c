/*
 * Holds one array write parsed from a trace line, reading the array, the bracketed index and the
 * stored value from tokens 1 to 3 in that order.
 */
package calvara.events;

import java.util.List;

import calvara.parse.Instance;

/**
 * An ARRAYSTORE line: the array, the index in brackets and the value stored.
 */
public class ArrayStoreEvent extends Event {

    private final Instance array;
    private final int index;
    private final Instance storedValue;

    ArrayStoreEvent(String text, List<String> tokens) {
        super(text);
        this.array = Instance.getInstance(tokens.get(1), null);
        this.index = bracketed(tokens.get(2));
        // The array is resolved first because its component type types the stored value; for an
        // int array the value token is read as an int.
        this.storedValue = Instance.getInstance(tokens.get(3), array.getTypeInfo().getComponentType());
    }

    public Instance getArray() {
        return array;
    }

    public int getIndex() {
        return index;
    }

    public Instance getStoredValue() {
        return storedValue;
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitArrayStore(this);
    }
}
