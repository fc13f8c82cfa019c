package joe.statements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import joe.statement.constraints.TypeConstraint;

/**
 * One step of a call sequence: a constructor call, a method call or a literal value. A statement
 * takes its inputs (receiver first for instance methods) from earlier steps and gives one output.
 * Statements are values: equal members with equal constraints are equal.
 */
public abstract class Statement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Constraints on the inputs, one per input in input order (receiver first), or empty when the
     * inputs are unconstrained.
     */
    private final List<TypeConstraint> constraints;

    protected Statement(List<TypeConstraint> constraints) {
        // Copied so that later changes to the caller's list don't reach this statement. Null means
        // unconstrained.
        this.constraints = constraints == null ? new ArrayList<TypeConstraint>()
                : new ArrayList<TypeConstraint>(constraints);
    }

    /**
     * The constraints this statement was made with; empty when its inputs are unconstrained.
     */
    public List<TypeConstraint> getConstraints() {
        // Returns the list itself, not a copy, and the list takes part in equals and hashCode.
        return constraints;
    }

    /**
     * Types of the inputs, the receiver first for instance methods.
     */
    public abstract Class<?>[] getInputTypes();

    /**
     * Declared type of the output; void.class when there is none.
     */
    public abstract Class<?> getOutputType();

    /**
     * Runs the statement on the given inputs and returns its output (null for void). Throws what
     * the called code throws.
     */
    public abstract Object execute(Object[] inputs) throws Throwable;

    /**
     * Java source of the expression that runs this statement on variables with the given names.
     */
    public abstract String toCode(String[] inputs);

    /**
     * For calls, the signature text of MethodOrCtorSignature.asString() (pkg.Cls.name(ptype,ptype)); for
     * literals, their code. The weighted collection matches weight-file lines against it.
     */
    @Override
    public abstract String toString();

    @Override
    public boolean equals(Object o) {
        // Equal when class, toString and constraints agree. hashCode combines the same parts.
        return o != null && o.getClass() == getClass() && toString().equals(o.toString())
            && constraints.equals(((Statement) o).constraints);
    }

    @Override
    public int hashCode() {
        return toString().hashCode() * 31 + constraints.hashCode();
    }

    /**
     * Java source name of a type: nested classes with dots, arrays with brackets.
     */
    public static String sourceName(Class<?> c) {
        // getCanonicalName is null for local and anonymous classes, which fall back to the binary
        // name. e.g. Map.Entry gives java.util.Map.Entry rather than java.util.Map$Entry.
        return c.getCanonicalName() != null ? c.getCanonicalName() : c.getName();
    }

    /**
     * Argument list code, each argument cast to its exact parameter type so that the call picks
     * the same overload as the reflective one.
     */
    static String arguments(Class<?>[] paramTypes, String[] inputs, int first) {
        // e.g. types {int, String}, inputs {r, a, b} and first 1 give ((int) a, (java.lang.String)
        // b). inputs needs first + paramTypes.length names.
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < paramTypes.length; i++) {
            b.append(i == 0 ? "" : ", ").append("(").append(sourceName(paramTypes[i])).append(") ")
                .append(inputs[first + i]);
        }
        return b.append(')').toString();
    }
}
