package joe.main.utilities;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import joe.util.Reflection;

/**
 * Writes the source of a class FakeMain (default package) whose main calls every public
 * constructor and method of the target classes, with default arguments. It is an entry point for
 * static analyses of programs that have no main of their own; it is not meant to be run.
 */
public final class MainMethodCreator {

    private MainMethodCreator() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Writes FakeMain.java to out. Classes, constructors and methods that FakeMain cannot name
     * (not public, or taking types it cannot name) are left out, and so are the constructors of
     * abstract classes and of inner classes.
     */
    public static void createMain(List<String> targetClassNames, PrintStream out) {
        out.println("public class FakeMain {");
        out.println("    public static void main(String[] args) throws Throwable {");
        int n = 0;
        for (String className : targetClassNames) {
            Class<?> c = Reflection.classForName(className);
            // A class FakeMain cannot name gets no variable, so n counts only the classes that are
            // written.
            if (!Reflection.isVisible(c))
                continue;
            String type = c.getCanonicalName();
            String var = "v" + n++;
            // The variable starts as null, so instance calls compile even when no constructor
            // assigns it.
            out.println("        " + type + " " + var + " = null;");
            // A non-static inner, local or anonymous class needs an enclosing instance, and an
            // abstract class cannot be created. Neither gets constructor calls.
            boolean instantiable = !Modifier.isAbstract(c.getModifiers())
                    && (c.getEnclosingClass() == null || Modifier.isStatic(c.getModifiers()));
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                if (instantiable && callable(ctor))
                    out.println("        " + var + " = new " + type + arguments(ctor) + ";");
            }
            for (Method m : c.getDeclaredMethods()) {
                // Static methods are called on the type and the others on the variable.
                if (callable(m))
                    out.println("        " + (Modifier.isStatic(m.getModifiers()) ? type : var)
                            + "." + m.getName() + arguments(m) + ";");
            }
        }
        out.println("    }");
        out.println("}");
    }

    private static boolean callable(Executable e) {
        if (e.isSynthetic() || !Modifier.isPublic(e.getModifiers()))
            return false;
        for (Class<?> p : e.getParameterTypes()) {
            // An array parameter is judged by its element type; for example, int[][] is judged as
            // int.
            while (p.isArray())
                p = p.getComponentType();
            if (!p.isPrimitive() && !Reflection.isVisible(p))
                return false;
        }
        return true;
    }

    private static String arguments(Executable e) {
        StringBuilder result = new StringBuilder("(");
        for (Class<?> p : e.getParameterTypes()) {
            // Each default is cast to its parameter type so the call picks that overload. For
            // foo(int, String) this gives "((int) 0, (java.lang.String) null)". Length 1 means
            // only "(" is written so far, so no comma comes first.
            result.append(result.length() == 1 ? "" : ", ").append("(").append(p.getCanonicalName())
                    .append(") ").append(p == boolean.class ? "false" : p.isPrimitive() ? "0" : "null");
        }
        return result.append(")").toString();
    }
}
