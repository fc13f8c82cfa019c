package joe.statements;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import joe.statement.constraints.TypeConstraint;
import joe.util.MethodOrCtorSignature;

/**
 * A call of a public constructor. Its inputs are the constructor's arguments; its output is the
 * new object.
 */
public final class ConstructorCall extends Statement {

    private static final long serialVersionUID = 1L;

    /** Class and parameter types name the constructor; both serialize, unlike Constructor. */
    private final Class<?> declaringClass;
    private final Class<?>[] paramTypes;
    /**
     * Null after deserialization until getConstructor looks it up again.
     */
    private transient Constructor<?> constructor;

    private ConstructorCall(Constructor<?> c, List<TypeConstraint> constraints) {
        super(constraints);
        this.declaringClass = c.getDeclaringClass();
        this.paramTypes = c.getParameterTypes();
        this.constructor = c;
    }

    /**
     * The statement that calls c, with inputs constrained by the given list (may be empty).
     */
    public static Statement getTransformer(Constructor<?> c, List<TypeConstraint> constraints) {
        return new ConstructorCall(c, constraints);
    }

    /**
     * Finds public constructors only. Throws IllegalStateException when the class has no matching
     * one.
     */
    public Constructor<?> getConstructor() {
        if (constructor == null) {
            try {
                constructor = declaringClass.getConstructor(paramTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        return constructor;
    }

    @Override
    public Class<?>[] getInputTypes() {
        return paramTypes.clone();
    }

    @Override
    public Class<?> getOutputType() {
        return declaringClass;
    }

    @Override
    public Object execute(Object[] inputs) throws Throwable {
        // Unwrapping lets the constructor's own exception reach the caller. For inner classes,
        // inputs[0] is the enclosing instance.
        try {
            return getConstructor().newInstance(inputs);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Whether the class is an inner class, whose constructors take the enclosing instance first.
     */
    public boolean hasEnclosingInstance() {
        // Local and anonymous classes are not member classes, so they answer false.
        return declaringClass.isMemberClass() && !Modifier.isStatic(declaringClass.getModifiers());
    }

    @Override
    public String toCode(String[] inputs) {
        // e.g. Outer.Inner(int) with inputs o, x gives ((Outer) o).new Inner((int) x); a qualified
        // new takes the simple name.
        if (hasEnclosingInstance())
            return "((" + sourceName(paramTypes[0]) + ") " + inputs[0] + ").new " + declaringClass.getSimpleName()
                    + arguments(Arrays.copyOfRange(paramTypes, 1, paramTypes.length), inputs, 1);
        return "new " + sourceName(declaringClass) + arguments(paramTypes, inputs, 0);
    }

    @Override
    public String toString() {
        return MethodOrCtorSignature.getMethodDefinition(getConstructor()).asString();
    }
}
