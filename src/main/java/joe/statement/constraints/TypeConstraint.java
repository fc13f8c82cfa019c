package joe.statement.constraints;

import java.io.Serializable;

/**
 * A constraint on one input of a statement: the input's type and, in the subclasses, which
 * values of that type are allowed. Constraints are values: equal kinds, types and allowed values
 * are equal.
 */
public abstract class TypeConstraint implements Serializable {

    /**
     * Subclasses must define equals and hashCode by value, since statements compare their
     * constraint lists.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Type of the constrained input.
     */
    public abstract Class<?> getType();
}
