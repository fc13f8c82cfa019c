/*
 * Wraps the text of a state's label as a serializable value that is compared by that text.
 */
package joe.statement.constraints;

import java.io.Serializable;

/**
 * Names a state of a class model by the text of its outcome's label.
 */
public final class StateLabel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;

    private StateLabel(String text) {
        this.text = text;
    }

    public static StateLabel getLabel(String text) {
        // Rejecting null here keeps equals, hashCode and toString, which all dereference text,
        // from failing later.
        if (text == null)
            throw new IllegalArgumentException("A state label needs a text");
        // Each call makes a new object, so labels must be compared with equals, not ==.
        return new StateLabel(text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StateLabel && ((StateLabel) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
