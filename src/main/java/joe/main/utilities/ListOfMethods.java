package joe.main.utilities;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import joe.util.MethodOrCtorSignature;
import joe.util.Reflection;

/**
 * Lists the constructors and methods that classes declare, as signature texts
 * ({@link MethodOrCtorSignature#asString()}), sorted. Compiler-made (synthetic) members are left
 * out.
 */
public final class ListOfMethods {

    private ListOfMethods() {
        throw new IllegalStateException("no instances");
    }

    /**
     * The public constructors and methods of the classes, the ones a test generator can call.
     */
    public static Set<String> getMethods(Set<Class<?>> classes) {
        return getMethods(classes, true);
    }

    /**
     * The constructors and methods of the named classes, abstract ones included.
     *
     * @param onlyPublic if true, only public ones; if false, all
     */
    public static Set<String> getMethods(List<String> classNames, boolean onlyPublic) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String name : classNames) {
            classes.add(Reflection.classForName(name));
        }
        return getMethods(classes, onlyPublic);
    }

    private static Set<String> getMethods(Collection<Class<?>> classes, boolean onlyPublic) {
        // The TreeSet sorts the texts and lists two members with the same signature text once.
        Set<String> result = new TreeSet<String>();
        for (Class<?> c : classes) {
            List<Executable> members = new ArrayList<Executable>();
            // Only declared members are listed, so inherited ones are not.
            members.addAll(List.of(c.getDeclaredConstructors()));
            members.addAll(List.of(c.getDeclaredMethods()));
            for (Executable e : members) {
                // Synthetic members, such as bridge methods, are skipped.
                if (!e.isSynthetic() && (!onlyPublic || Modifier.isPublic(e.getModifiers())))
                    result.add(MethodOrCtorSignature.getMethodDefinition(e).asString());
            }
        }
        return result;
    }
}
