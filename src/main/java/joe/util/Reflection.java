package joe.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class loading by name, and the class lists handed from one JVM to another.
 */
public final class Reflection {

    /**
     * Class.forName cannot load primitive names like "int", so they are looked up here first.
     */
    private static final Map<String, Class<?>> primitives = new HashMap<String, Class<?>>();
    static {
        for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class, void.class })
            primitives.put(c.getName(), c);
    }

    private Reflection() {
        throw new IllegalStateException("no instances");
    }

    /**
     * The class of a source type name (int, java.lang.String[]) or a binary name
     * ([Lps1.RatTerm;, pkg.Outer$Inner).
     */
    public static Class<?> classForName(String name) {
        // Recursion peels one "[]" per call: "int[][]" resolves int, then int[], then int[][].
        if (name.endsWith("[]"))
            return java.lang.reflect.Array.newInstance(classForName(name.substring(0, name.length() - 2)), 0).getClass();
        Class<?> primitive = primitives.get(name);
        if (primitive != null)
            return primitive;
        try {
            // false: loading does not run static initializers.
            return Class.forName(name, false, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + name, e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The context loader comes first so classes it can see but this class's loader cannot are
        // found.
        return context != null ? context : Reflection.class.getClassLoader();
    }

    /**
     * The classes named by the non-blank lines, in order, in a list the caller may change.
     */
    public static List<Class<?>> loadClassesFromLines(List<String> lines) {
        List<Class<?>> result = new ArrayList<Class<?>>();
        for (String line : lines) {
            // Lines are trimmed and blank lines skipped.
            if (line.trim().length() > 0)
                result.add(classForName(line.trim()));
        }
        return result;
    }

    /**
     * Whether code outside the class's package can name it.
     */
    public static boolean isVisible(Class<?> c) {
        for (Class<?> k = c; k != null; k = k.getEnclosingClass()) {
            // A class is visible only if it and every enclosing class are public, named and not
            // local.
            if (!Modifier.isPublic(k.getModifiers()) || k.isAnonymousClass() || k.isLocalClass())
                return false;
        }
        return true;
    }

    public static void saveClassesToFile(List<Class<?>> classes, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Class<?> c : classes)
            text.append(c.getName()).append(Util.newLine);
        Files.writeToFile(text.toString(), fileName);
    }

    public static List<Class<?>> loadClassesFromFile(File file) throws IOException {
        return loadClassesFromLines(Files.readWhole(file));
    }
}
