/*
 * Constrains an input by its class alone: equality, hash and text all rest on the type, and each
 * of them also accepts a null type.
 */
package joe.statement.constraints;

import java.util.Objects;

/**
 * Any value of the type is allowed.
 */
public final class AnyValueConstraint extends TypeConstraint {

    private static final long serialVersionUID = 1L;

    private final Class<?> type;

    public AnyValueConstraint(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AnyValueConstraint && Objects.equals(type, ((AnyValueConstraint) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }

    @Override
    public String toString() {
        // A null type prints as "any null".
        return "any " + (type == null ? null : type.getName());
    }
}
