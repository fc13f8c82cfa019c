package calvara.purity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import joe.util.MethodOrCtorSignature;
import joe.util.PrimitiveTypes;

import calvara.parse.InstancePositionSet;

/**
 * PurityInfo is the joe.util.* representation of the PurityReader.
 */
public class PurityInfo {

  private final PurityFileReader purityReader;

  public PurityInfo(PurityFileReader purityReader) {
    this.purityReader = purityReader;

    verifyAllImmutablePositionsMarkedAsSuch();
  }


  public static PurityInfo emptyPurityInfo() {
    try {
      // An empty string yields no lines and so an empty map. A StringReader reads from memory, so
      // the IOException is not expected in practice.
      return new PurityInfo(PurityFileReader.createFromLines(""));
    } catch (IOException e) {
      throw new RuntimeException("This is a bug in the implementation of PurityFileReader:" + e);
    }
  }

  /**
   * Walks the parameter types of every listed method; performs no checks.
   */
  private void verifyAllImmutablePositionsMarkedAsSuch() {
    for (MethodOrCtorSignature sig : purityReader.getMethods()) {
      Class<?>[] paramTypes = sig.findParamClasses();
      InstancePositionSet purePositions = purityReader.getInstancePositionSet(sig);

      for (int i = 0; i < paramTypes.length; i++) {
        Class<?> pType = paramTypes[i];
      }
    }
  }

  /**
   * Returns true if c is a primitive, boxed primitive or String type.
   */
  public static boolean isKnownImmutableClass(Class<?> c) {
    if (PrimitiveTypes.isBoxedPrimitiveTypeOrString(c))
      return true;

    if (PrimitiveTypes.isPrimitiveOrStringType(c))
      return true;

    return false;
  }

  public int getNumOfPures() {
    return purityReader.size();
  }

  /**
   * returns true if signature is in the set, and if instanceposition set contains the parametersets.
   */
  public boolean isPureMethodSignature(InstancePositionSet instancePositionSet, MethodOrCtorSignature signature) {
    return purityReader.contains(instancePositionSet, signature);
  }

  public InstancePositionSet getPurePositions(MethodOrCtorSignature sig) {
    return purityReader.getInstancePositionSet(sig);
  }

  @Override
  public String toString() {
    return "Pure Methods: " + purityReader.toString();
  }

  /**
   * returns an unmodifiable view.
   *
   * @param c
   *          being profiled class during test suite generation phase.
   * @return the observer methods of c.
   */
  public Set<Method> getObservers(Class<?> c) {
    Set<Method> result = new LinkedHashSet<Method>();

    for (MethodOrCtorSignature sig : purityReader.getMethods()) {
      Method m = getMethodIfObserver(sig, purityReader.getInstancePositionSet(sig), c);
      if (m != null) {
        result.add(m);
      }
    }

    return Collections.unmodifiableSet(result);
  }

  /**
   * The purity-set checks come first; reflection is only reached for signatures whose receiver and
   * every parameter are marked pure.
   */
  private Method getMethodIfObserver(MethodOrCtorSignature sig, InstancePositionSet purePositions, Class<?> c) {

    if (!purePositions.containsReceiver())
      return null;

    if (!purePositions.containsAllParameters(sig))
      return null;

    if (sig.isConstructor())
      return null;

    if (!sig.isPublic())
      return null;

    Method method = sig.getMethod();
    // Reached only for a public non-constructor signature, so a missing Method here is treated as
    // an error instead of being skipped.
    if (method == null)
      throw new IllegalStateException("Could not find method with signature:" + sig);

    if (!mayBeObserver(method))
      return null;

    try {
      // getMethod resolves public methods of c including inherited ones. Requiring the result to
      // equal the listed Method excludes cases where c resolves the same name and parameters to a
      // different declaration, such as an override declared in c.
      Method lookupMethod = c.getMethod(sig.getMethodName(), sig.getMethod().getParameterTypes());
      if (!lookupMethod.equals(method))
        return null;
    } catch (NoSuchMethodException e) {
      return null;
    }

    return method;
  }

  /**
   * Validate if a method can be an observer by its return type and modifiers.
   */
  public static boolean mayBeObserver(Method m) {
    // void.class.isPrimitive() is true, so void methods pass this return-type check.
    if ((!m.getReturnType().isPrimitive()) && (!m.getReturnType().equals(String.class)))
      return false;

    if (!Modifier.isPublic(m.getModifiers()))
      return false;

    // Static methods are excluded because an observer is called on a receiver.
    if (Modifier.isStatic(m.getModifiers()))
      return false;

    return true;
  }
}
