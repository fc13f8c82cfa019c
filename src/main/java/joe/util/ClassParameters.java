package joe.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The parameter positions of whole classes.
 */
public final class ClassParameters {

    private ClassParameters() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Every position of the declared constructors and methods of the named classes that holds an
     * object: the receivers, the global state and the parameters of non-primitive type.
     */
    public static Set<ParamPosition> findAllParameters(List<String> classNames) {
        // Drops positions seen twice and keeps first-seen order.
        Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();
        for (String className : classNames) {
            Class<?> c = Reflection.classForName(className);
            // Declared constructors and methods include non-public ones. Synthetic ones are
            // skipped.
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                if (!ctor.isSynthetic())
                    addPositions(MethodOrCtorSignature.getMethodDefinition(ctor), result);
            }
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isSynthetic())
                    addPositions(MethodOrCtorSignature.getMethodDefinition(m), result);
            }
        }
        return result;
    }

    private static void addPositions(MethodOrCtorSignature sig, Set<ParamPosition> result) {
        for (ParamPosition pp : sig.getAllParameterPositions()) {
            Position pos = pp.getPosition();
            // A negative index is kept without asking its type. Other positions are kept only for
            // non-primitive parameter types.
            if (pos.getIndex() < 0 || !sig.getParamTypeAtPosition(pos).isPrimitive())
                result.add(pp);
        }
    }
}
