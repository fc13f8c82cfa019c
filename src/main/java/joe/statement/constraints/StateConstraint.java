/*
 * Constrains an input to a class plus an ordered array of state labels. Equality, hash and text
 * compare the labels element by element, so the same labels in another order make a different
 * constraint.
 */
package joe.statement.constraints;

import java.util.Arrays;

/**
 * Only objects of the type that are in one of the labelled model states are allowed.
 */
public final class StateConstraint extends TypeConstraint {

    private static final long serialVersionUID = 1L;

    private final Class<?> type;

    private final StateLabel[] labels;

    public StateConstraint(Class<?> type, StateLabel[] labels) {
        this.type = type;
        // The clone keeps later writes to the caller's array from changing this constraint's
        // equality or hash.
        this.labels = labels.clone();
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StateConstraint && type.equals(((StateConstraint) o).type)
            && Arrays.equals(labels, ((StateConstraint) o).labels);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Arrays.hashCode(labels);
    }

    @Override
    public String toString() {
        return type.getName() + Arrays.toString(labels);
    }
}
