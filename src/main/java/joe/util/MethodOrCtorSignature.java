package joe.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A method, constructor (&lt;init&gt;) or class initializer (&lt;clinit&gt;), named by its text
 * pkg.Cls.name(ptype,ptype). Equal texts give equal signatures; classes are loaded only when
 * reflection is asked for.
 */
public final class MethodOrCtorSignature implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by the caller's raw text, so "m(int, long)" and "m(int,long)" are cached twice but
     * equal by their normalised text.
     */
    private static final Map<String, MethodOrCtorSignature> known = new ConcurrentHashMap<String, MethodOrCtorSignature>();
    private static final Map<Class<?>, Map<String, MethodOrCtorSignature>> dispatched = new ConcurrentHashMap<Class<?>, Map<String, MethodOrCtorSignature>>();

    private final String text;
    private final String className;
    private final String name;
    private final String[] paramTypeNames;

    private MethodOrCtorSignature(String text, String className, String name, String[] paramTypeNames) {
        this.text = text;
        this.className = className;
        this.name = name;
        this.paramTypeNames = paramTypeNames;
    }

    /**
     * The signature of the text pkg.Cls.name(ptype,ptype).
     */
    public static MethodOrCtorSignature getMethodDefinition(String sig) {
        // Get then put is not atomic: two threads may parse the same text. The results are equal
        // by text, so either may stay cached.
        MethodOrCtorSignature result = known.get(sig);
        if (result == null) {
            result = parse(sig.trim());
            known.put(sig, result);
        }
        return result;
    }

    private static MethodOrCtorSignature parse(String sig) {
        int open = sig.indexOf('(');
        // lastIndexOf from '(' finds the dot before the name and skips dots in parameter types:
        // "a.B.m(java.lang.String)" gives class a.B and name m.
        int dot = open < 0 ? -1 : sig.lastIndexOf('.', open);
        // dot is -1 when there is no '(', so this also rejects text without a parameter list.
        if (dot <= 0 || !sig.endsWith(")"))
            throw new IllegalArgumentException("Not a method signature: " + sig);
        // Spaces are dropped so differently spaced texts give one text and one equality.
        String params = sig.substring(open + 1, sig.length() - 1).replace(" ", "");
        // "".split(",") would give one empty name, so no parameters need their own empty array.
        String[] types = params.length() == 0 ? new String[0] : params.split(",");
        // The normalised text is what equals, hashCode and readResolve rely on.
        String text = sig.substring(0, open) + "(" + params + ")";
        return new MethodOrCtorSignature(text, sig.substring(0, dot), sig.substring(dot + 1, open), types);
    }

    /**
     * The signature of a reflected method or constructor.
     */
    public static MethodOrCtorSignature getMethodDefinition(Executable member) {
        // getName gives the binary name of the class, e.g. pkg.Outer$Inner, which classForName
        // loads back.
        StringBuilder text = new StringBuilder(member.getDeclaringClass().getName()).append('.')
                .append(member instanceof Constructor ? "<init>" : member.getName()).append('(');
        Class<?>[] types = member.getParameterTypes();
        for (int i = 0; i < types.length; i++)
            text.append(i == 0 ? "" : ",").append(types[i].getTypeName());
        return getMethodDefinition(text.append(')').toString());
    }

    /**
     * The signature of the method that an object of the receiver's class runs for sig: the
     * method found first up its class hierarchy (hidden classes left out), else sig itself.
     */
    public static MethodOrCtorSignature getMethodDefinition(Class<?> receiverClass, String sig) {
        // Not atomic either; a lost race only costs a repeated lookup.
        Map<String, MethodOrCtorSignature> byClass = dispatched.get(receiverClass);
        if (byClass == null) {
            byClass = new ConcurrentHashMap<String, MethodOrCtorSignature>();
            dispatched.put(receiverClass, byClass);
        }
        MethodOrCtorSignature result = byClass.get(sig);
        if (result == null) {
            result = getMethodDefinition(sig);
            // Constructors and class initializers are not dispatched and keep sig.
            if (result.isMethod()) {
                try {
                    Class<?>[] params = result.findParamClasses();
                    // Walks superclasses only. A method inherited only from an interface default
                    // is not found here, so sig stays.
                    for (Class<?> c = receiverClass; c != null; c = c.getSuperclass()) {
                        if (c.isHidden())
                            continue; // a lambda's class cannot be loaded by name
                        try {
                            // The found method's own text replaces sig, so the result names its
                            // declaring class.
                            result = getMethodDefinition(c.getDeclaredMethod(result.name, params));
                            break;
                        } catch (NoSuchMethodException e) {
                            // look in the superclass
                        }
                    }
                } catch (RuntimeException | LinkageError e) {
                    // the parameter classes cannot be loaded here: keep sig
                }
            }
            // The result is cached even when the lookup failed, so failing lookups are not
            // repeated.
            byClass.put(sig, result);
        }
        return result;
    }

    public String asString() {
        return text;
    }

    public boolean isConstructor() {
        return name.equals("<init>");
    }

    public boolean isClassInit() {
        return name.equals("<clinit>");
    }

    public boolean isMethod() {
        return !isConstructor() && !isClassInit();
    }

    public boolean isStatic() {
        // False also for constructors, class initializers and methods not found.
        Method m = getMethod();
        return m != null && Modifier.isStatic(m.getModifiers());
    }

    public boolean isPublic() {
        Executable e = isConstructor() ? getConstructor() : getMethod();
        return e != null && Modifier.isPublic(e.getModifiers());
    }

    public boolean isAbstract() {
        Method m = getMethod();
        return m != null && Modifier.isAbstract(m.getModifiers());
    }

    public int getNumParameter() {
        return paramTypeNames.length;
    }

    public String getMethodName() {
        return name;
    }

    public Class<?> getDeclaredClass() {
        return Reflection.classForName(className);
    }

    public Class<?>[] findParamClasses() {
        Class<?>[] result = new Class<?>[paramTypeNames.length];
        for (int i = 0; i < result.length; i++)
            result[i] = Reflection.classForName(paramTypeNames[i]);
        return result;
    }

    /**
     * The method, declared in the named class or inherited by it; null for constructors, class
     * initializers and methods not found.
     */
    public Method getMethod() {
        if (!isMethod())
            return null;
        Class<?>[] params = findParamClasses();
        for (Class<?> c = getDeclaredClass(); c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // getMethod also finds public methods declared only in interfaces, which the superclass
        // walk misses.
        try {
            return getDeclaredClass().getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The constructor; null for methods and constructors not found.
     */
    public Constructor<?> getConstructor() {
        if (!isConstructor())
            return null;
        try {
            return getDeclaredClass().getDeclaredConstructor(findParamClasses());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The type at a position: the declaring class for the receiver of a method, else the
     * parameter's type.
     */
    public Class<?> getParamTypeAtPosition(Position position) {
        if (position.isReceiver()) {
            if (!isMethod())
                throw new IllegalStateException("A constructor or class initializer has no receiver: " + text);
            return getDeclaredClass();
        }
        // The global state and return value have negative indices, so they throw
        // ArrayIndexOutOfBoundsException here.
        return Reflection.classForName(paramTypeNames[position.getIndex()]);
    }

    /**
     * The receiver (for methods and constructors not known static), each parameter, and the
     * global state (all but class initializers).
     */
    public Collection<ParamPosition> getAllParameterPositions() {
        List<ParamPosition> result = new ArrayList<ParamPosition>();
        if (isClassInit())
            return result;
        // Constructors get a receiver, since getMethod gives null for them. isStatic loads the
        // classes named in the text.
        if (!isStatic())
            result.add(ParamPosition.getParamPosition(Position.receiverPosition, this));
        for (int i = 0; i < paramTypeNames.length; i++)
            result.add(ParamPosition.getParamPosition(new Position(i), this));
        result.add(ParamPosition.getParamPosition(Position.globalStatePosition, this));
        return result;
    }

    private Object readResolve() throws ObjectStreamException {
        // Returns the cached instance so a read signature is the same object as one made by text.
        return getMethodDefinition(text);
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the normalised text only.
        return o instanceof MethodOrCtorSignature && ((MethodOrCtorSignature) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
