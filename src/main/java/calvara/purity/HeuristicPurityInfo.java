/*
 * Guesses which methods of a class only observe its state, judging by signature and name alone;
 * create passes an empty line set to PurityFileReader, so no listed entries are read. getObservers
 * walks the class and each superclass, keeps every declared method that passes all the filters in
 * includeAsObserver, and returns the picks in discovery order as an unmodifiable set.
 */
package calvara.purity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A purity info that guesses observer methods from their names.
 */
public final class HeuristicPurityInfo extends PurityInfo {
    
    /**
     * Cached reflective handle to Object's own toString, so that isNotDefaultToString can exclude
     * it; a failed lookup while the class loads becomes a RuntimeException.
     */
    private static final Method objectToString;
    static {
        try {
            objectToString = Object.class.getMethod("toString");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Object doesn't have toString: " + e);
        }
    }
    
    /**
     * The character after the prefix must not be a lowercase letter: getSize and isEmpty match,
     * but getter, issue and a bare get do not.
     */
    private static final Pattern startsWithGetOrIs =
        Pattern.compile("^(?:get|is)[^a-z].*");

    private HeuristicPurityInfo(PurityFileReader pfr) {
        super(pfr);
    }
    
    public static HeuristicPurityInfo create() {
        try {
            return new HeuristicPurityInfo(PurityFileReader.createFromLines(""));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<Method> getObservers(Class<?> c) {
        Set<Method> result = new LinkedHashSet<Method>();
        // Follows only the getSuperclass chain, ending with Object, so methods declared only in
        // interfaces are never visited.
        for (Class<?> superClass=c; superClass != null; 
            superClass=superClass.getSuperclass()) {
            Method[] methods = superClass.getDeclaredMethods();
            for (Method m : methods) {
                if (includeAsObserver(c, m)) {
                    result.add(m);
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    private boolean includeAsObserver(Class<?> c, Method m) {
        // Short-circuits in order, so later checks run only for methods that mayBeObserver
        // accepts; a method must take no arguments and pass every test.
        return mayBeObserver(m) &&
            methodNotOverridden(c, m) &&
            m.getParameterTypes().length == 0 &&
            methodNameLooksLikeObserver(m.getName()) &&
            isNotDefaultToString(m) && !isSpecialCase(m, c);
    }

    /**
     * Excludes three fixed class and method pairs that would otherwise pass the name filter;
     * equals means only the exact class matches, not its subclasses.
     */
    private boolean isSpecialCase(Method m, Class<?> c) {
	if (c.equals(java.util.GregorianCalendar.class) && m.getName().equals("toString") && m.getParameterTypes().length == 0) {
		return true;
	}
	if (c.equals(javax.xml.datatype.Duration.class) && m.getName().equals("toString") && m.getParameterTypes().length == 0) {
		return true;
	}
	if (c.equals(java.util.BitSet.class) && m.getName().equals("size") && m.getParameterTypes().length == 0) {
		return true;
	}
	return false;
    }

    private boolean isNotDefaultToString(Method m) {
        return !objectToString.equals(m);
    }

    /**
     * Keeps m only when a public lookup on c by the same name and parameter types resolves to m
     * itself. An override lower down resolves to the override instead, and a non-public method
     * with no public match throws, so both are dropped.
     */
    private boolean methodNotOverridden(Class<?> c, Method m) {
        try {
            return c.getMethod(
                m.getName(), m.getParameterTypes()).equals(m);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    
    @Override
    public String toString() {
        return "Heuristic purity info";
    }
    
    /**
     * Four fixed names are accepted outright; for any other name the get/is pattern must match the
     * whole name.
     */
    private boolean methodNameLooksLikeObserver(String name) {
        if(name.equals("toString") || name.equals("size") || name.equals("count") ||
        		name.equals("length")) {
            return true;
        }
        if (startsWithGetOrIs.matcher(name).matches()) {
            return true;
        } else {
            return false;
        }
    }
}
