/*
 * Answers whether a class or a type name is a primitive, a boxed primitive or String, each test
 * using its own criterion.
 */
package joe.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tests for primitive, boxed primitive and String types.
 */
public final class PrimitiveTypes {

    /**
     * Holds the eight wrapper classes plus String, so int.class itself is not in it.
     */
    private static final Set<Class<?>> boxed = new HashSet<Class<?>>(Arrays.<Class<?>>asList(Boolean.class,
            Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class,
            String.class));

    private static final Set<String> names = new HashSet<String>(Arrays.asList("boolean", "byte", "char",
            "short", "int", "long", "float", "double", "java.lang.String"));

    private PrimitiveTypes() {
        throw new IllegalStateException("no instances");
    }

    public static boolean isBoxedPrimitiveTypeOrString(Class<?> c) {
        return boxed.contains(c);
    }

    /**
     * void.class also passes, since isPrimitive is true for it.
     */
    public static boolean isPrimitiveOrStringType(Class<?> c) {
        return c.isPrimitive() || c == String.class;
    }

    /**
     * Matches source names only: "int" and "java.lang.String" pass, "Integer" and "void" do not.
     */
    public static boolean isPrimitiveOrStringTypeName(String typeName) {
        return names.contains(typeName);
    }
}
