package joe.statements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import joe.statement.constraints.TypeConstraint;
import joe.util.MethodOrCtorSignature;

/**
 * A call of a public method. Its inputs are the receiver (instance methods only) and the
 * arguments; its output is the returned value.
 */
public final class MethodCall extends Statement {

    private static final long serialVersionUID = 1L;

    /** Class, name and parameter types name the method; they serialize, unlike Method. */
    private final Class<?> declaringClass;
    private final String name;
    private final Class<?>[] paramTypes;
    /**
     * Kept so the input layout is known without looking the method up again.
     */
    private final boolean isStatic;
    /**
     * Null after deserialization until getMethod looks it up again.
     */
    private transient Method method;

    private MethodCall(Method m, List<TypeConstraint> constraints) {
        super(constraints);
        this.declaringClass = m.getDeclaringClass();
        this.name = m.getName();
        this.paramTypes = m.getParameterTypes();
        this.isStatic = Modifier.isStatic(m.getModifiers());
        this.method = m;
    }

    /**
     * The statement that calls m, with inputs constrained by the given list (may be empty).
     */
    public static Statement getTransformer(Method m, List<TypeConstraint> constraints) {
        return new MethodCall(m, constraints);
    }

    /**
     * Finds public methods, inherited ones too. Throws IllegalStateException when no matching one
     * exists.
     */
    public Method getMethod() {
        if (method == null) {
            try {
                method = declaringClass.getMethod(name, paramTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        return method;
    }

    @Override
    public Class<?>[] getInputTypes() {
        // e.g. instance method A.m(int) gives {A, int}, and a static one gives {int}.
        if (isStatic) return paramTypes.clone();
        Class<?>[] result = new Class<?>[paramTypes.length + 1];
        result[0] = declaringClass;
        System.arraycopy(paramTypes, 0, result, 1, paramTypes.length);
        return result;
    }

    @Override
    public Class<?> getOutputType() {
        return getMethod().getReturnType();
    }

    @Override
    public Object execute(Object[] inputs) throws Throwable {
        // inputs must hold one value per parameter, with the receiver first for instance methods.
        Object receiver = isStatic ? null : inputs[0];
        Object[] args = new Object[paramTypes.length];
        System.arraycopy(inputs, isStatic ? 0 : 1, args, 0, args.length);
        // A null receiver must fail as the written code fails, not as reflection does.
        if (!isStatic && receiver == null) throw new NullPointerException();
        try {
            return getMethod().invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public String toCode(String[] inputs) {
        // The receiver is written as the bare variable, uncast, while the arguments are cast, e.g.
        // a.m((int) x).
        String target = isStatic ? sourceName(declaringClass) : inputs[0];
        return target + "." + name + arguments(paramTypes, inputs, isStatic ? 0 : 1);
    }

    @Override
    public String toString() {
        return MethodOrCtorSignature.getMethodDefinition(getMethod()).asString();
    }
}
