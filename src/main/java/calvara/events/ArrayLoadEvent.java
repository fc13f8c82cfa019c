/*
 * Holds one array read parsed from a trace line: token 1 is the array, token 2 the bracketed index
 * and token 3 the value, typed by the array's component type.
 */
package calvara.events;

import java.util.List;

import calvara.parse.Instance;

/**
 * An ARRAYLOAD line: the array, the index in brackets and the value loaded.
 */
public class ArrayLoadEvent extends Event {

    private final Instance array;
    private final int index;
    private final Instance loadedValue;

    ArrayLoadEvent(String text, List<String> tokens) {
        super(text);
        this.array = Instance.getInstance(tokens.get(1), null);
        // [3] gives 3; a token that is not a bracketed integer throws NumberFormatException.
        this.index = bracketed(tokens.get(2));
        this.loadedValue = Instance.getInstance(tokens.get(3), array.getTypeInfo().getComponentType());
    }

    public Instance getArray() {
        return array;
    }

    public int getIndex() {
        return index;
    }

    public Instance getLoadedValue() {
        return loadedValue;
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitArrayLoad(this);
    }
}
