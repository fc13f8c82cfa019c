package joe.statement.constraints;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Only the listed values (primitives boxed, strings, or null) of the type are allowed.
 */
public final class PrimitiveValueOrStringOrNullConstraint extends TypeConstraint {

    private static final long serialVersionUID = 1L;

    private final Class<?> type;

    /**
     * Allowed values in the order they were first seen.
     */
    private final LinkedHashSet<Object> values;

    /**
     * Duplicates in values are dropped, and the first occurrence keeps its place. Null may be one
     * of the values.
     */
    public PrimitiveValueOrStringOrNullConstraint(Class<?> type, Object[] values) {
        this.type = type;
        this.values = new LinkedHashSet<Object>(Arrays.asList(values));
    }

    /**
     * The constraint that allows the values of previous and addedValue.
     */
    public PrimitiveValueOrStringOrNullConstraint(PrimitiveValueOrStringOrNullConstraint previous,
            Object addedValue) {
        // Copies the set so that previous stays unchanged. Adding a value it already has gives a
        // constraint equal to previous.
        this.type = previous.type;
        this.values = new LinkedHashSet<Object>(previous.values);
        this.values.add(addedValue);
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    /**
     * The allowed values, read-only.
     */
    public Set<Object> members() {
        return Collections.unmodifiableSet(values);
    }

    /**
     * Set equality ignores order, so [1, 2] and [2, 1] of the same type are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PrimitiveValueOrStringOrNullConstraint
            && Objects.equals(type, ((PrimitiveValueOrStringOrNullConstraint) o).type)
            && values.equals(((PrimitiveValueOrStringOrNullConstraint) o).values);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return (type == null ? null : type.getName()) + values;
    }
}
