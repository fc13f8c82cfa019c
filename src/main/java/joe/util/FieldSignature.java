/*
 * Splits a dotted field name at its last dot into a class name and a field name, and finds the
 * field by reflection on request, searching the named class first and then each superclass.
 */
package joe.util;

import java.lang.reflect.Field;

/**
 * A field named as pkg.Class.field.
 */
public final class FieldSignature {

    private final String className;
    private final String fieldName;

    private FieldSignature(String className, String fieldName) {
        this.className = className;
        this.fieldName = fieldName;
    }

    public static FieldSignature valid_signature(String signature) {
        // Splitting at the last dot keeps the package in the class part: "a.b.C.f" gives class
        // "a.b.C" and field "f"; a name with no dot, or one starting with it, is rejected.
        int dot = signature.lastIndexOf('.');
        if (dot <= 0)
            throw new IllegalArgumentException("Not a field signature: " + signature);
        return new FieldSignature(signature.substring(0, dot), signature.substring(dot + 1));
    }

    /**
     * The field, declared in the named class or one of its superclasses.
     */
    public Field getField() {
        // getDeclaredField sees private fields but not inherited ones, hence the walk up the
        // superclasses until Object's null superclass.
        for (Class<?> c = Reflection.classForName(className); c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + className);
    }

    @Override
    public String toString() {
        return className + "." + fieldName;
    }
}
