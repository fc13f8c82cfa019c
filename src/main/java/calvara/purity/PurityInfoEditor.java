package calvara.purity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.util.CollectionsExt;
import joe.util.Files;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;

import calvara.parse.InstancePositionSet;

/**
 * PurityInfoEditor provides APIs for editing the puritySets. a difference between this class and {@link PurityFileReader} is that
 * this class allows some form of editing.
 */
public final class PurityInfoEditor {
  /**
   * Mapping from signatures to instance positions;
   */
  private final Map<MethodOrCtorSignature, InstancePositionSet> bySignature;

  public PurityInfoEditor(Set<ParamPosition> positions) {
    bySignature = groupBySignature(positions);
  }

  /**
   * Positions of the same signature are collected into one set, and signatures keep
   * first-appearance order.
   */
  private Map<MethodOrCtorSignature, InstancePositionSet> groupBySignature(Set<ParamPosition> positions) {
    Map<MethodOrCtorSignature, InstancePositionSet> result = new LinkedHashMap<MethodOrCtorSignature, InstancePositionSet>();

    for (ParamPosition pair : positions) {
      InstancePositionSet instancePos = result.get(pair.getSignature());
      if (instancePos == null) {
        instancePos = new InstancePositionSet(Collections.singleton(pair.getPosition()));
        result.put(pair.getSignature(), instancePos);
      }
      else {
        instancePos.add(pair.getPosition());
      }
    }

    return result;
  }

  @Override
  public String toString() {
    return asFileFormat();
  }

  public String asFileFormat() {
    List<String> lines = new ArrayList<String>(bySignature.size());

    for (Map.Entry<MethodOrCtorSignature, InstancePositionSet> methodInfo : bySignature.entrySet()) {
      InstancePositionSet ips = methodInfo.getValue();
      // A method whose only position is the return value produces no line at all.
      if (!ips.isOnlyReturnValue())
        lines.add(methodInfo.getKey().asString() + " " + ips.asFileFormat());
    }

    // Sorting makes the output independent of map order, so the same content always writes the
    // same file.
    Collections.sort(lines);

    return CollectionsExt.toStringInLines(lines);
  }

  /**
   * Formats the purity information with one position per line, leaving out return values.
   */
  public String asFileFormatOnePositionPerLine() {
    List<String> lines = new ArrayList<String>(bySignature.size());

    for (Map.Entry<MethodOrCtorSignature, InstancePositionSet> methodInfo : bySignature.entrySet()) {
      InstancePositionSet ips = methodInfo.getValue();
      for (Position pos : ips.getPositions()) {
        // Return-value positions are never written in this format.
        if (!pos.isReturnValue())
          lines.add(methodInfo.getKey().asString() + " " + pos.asString());
      }
    }

    Collections.sort(lines);

    return CollectionsExt.toStringInLines(lines);
  }

  /**
   * Removal goes through the key-set iterator. Calling bySignature.remove inside the loop would
   * throw ConcurrentModificationException.
   */
  public void removeCtorReceiver() {
    Iterator<MethodOrCtorSignature> iter = bySignature.keySet().iterator();

    while (iter.hasNext()) {
      MethodOrCtorSignature sig = iter.next();

      if (!sig.isConstructor())
        continue;

      InstancePositionSet ps = bySignature.get(sig);

      if (ps.containsReceiver()) {
        // The set stored in the map is changed in place, so no put is needed.
        ps.remove(Position.receiverPosition);
      }

      // A constructor whose only entry was its receiver is dropped entirely.
      if (ps.isEmpty())
        iter.remove();
    }
  }

  /**
   * Removes all methods declared in a class with the given simple name.
   *
   * @param className
   *          simple name of the class.
   */
  public void removeClassMethods(String className) {
    Iterator<MethodOrCtorSignature> iter = bySignature.keySet().iterator();

    while (iter.hasNext()) {
      MethodOrCtorSignature sig = iter.next();
      // Compares simple names only, so same-named classes in different packages, or nested classes
      // with that name, are all removed.
      if (sig.getDeclaredClass().getSimpleName().equals(className))
        iter.remove();
    }
  }

  /**
   * Removes all signatures from the <code>purePositions</code> method signature set of those that belong to immutable classes.
   *
   * @see PurityInfo#isKnownImmutableClass(Class)
   */
  public void removeImmutableClasses() {

    Iterator<MethodOrCtorSignature> iter = bySignature.keySet().iterator();

    while (iter.hasNext()) {
      MethodOrCtorSignature sig = iter.next();
      // A method declared in a known-immutable class is dropped whole. Otherwise only its
      // parameter positions are filtered; the receiver, return value and global state are left as
      // they are.
      if (PurityInfo.isKnownImmutableClass(sig.getDeclaredClass())) {
        iter.remove();
        continue;
      }

      InstancePositionSet ip = bySignature.get(sig);

      Class<?>[] paramTypes = sig.findParamClasses();
      // Unlike removePrimitiveAndImmutableClasses, this loop keeps String parameter positions.
      for (int i = 0; i < paramTypes.length; i++) {
        // String parameters are kept.
        if (!paramTypes[i].equals(String.class) && PurityInfo.isKnownImmutableClass(paramTypes[i]) && ip.contains(i))
          ip.remove(i);

      }

      if (ip.isEmpty())
        iter.remove();
    }

  }

  /**
   * Removes all signatures from the <code>purePositions</code> method signature set of those that belong to primitive or
   * immutable classes.
   *
   * @see PurityInfo#isKnownImmutableClass(Class)
   */
  public void removePrimitiveAndImmutableClasses() {

    Iterator<MethodOrCtorSignature> iter = bySignature.keySet().iterator();

    while (iter.hasNext()) {
      MethodOrCtorSignature sig = iter.next();
      if (PurityInfo.isKnownImmutableClass(sig.getDeclaredClass())) {
        iter.remove();
        continue;
      }

      InstancePositionSet ip = bySignature.get(sig);

      Class<?>[] paramTypes = sig.findParamClasses();
      // String parameters are removed here as well, since isKnownImmutableClass includes String.
      for (int i = 0; i < paramTypes.length; i++) {
        if (PurityInfo.isKnownImmutableClass(paramTypes[i]) && ip.contains(i))
          ip.remove(i);

      }

      if (ip.isEmpty())
        iter.remove();
    }
  }

  /**
   * Writes purity information to a given file.
   *
   * @param outputFileName
   *          the file name.
   */
  public void writeToFile(String outputFileName) throws IOException {
    Files.writeToFile(asFileFormat(), outputFileName);
  }

  public void writeToFileOnePosPerLine(String outputFileName) throws IOException {
    Files.writeToFile(asFileFormatOnePositionPerLine(), outputFileName);
  }

  public void writeToFileOnePosPerLine(File outputFile) throws IOException {
    writeToFileOnePosPerLine(outputFile.getPath());
  }

  /**
   * Also drops signatures that have no positions left.
   *
   * @return the content of the pure file info as parameter positions.
   */
  public Set<ParamPosition> asParamPositionSet() {
    // Collecting also changes this editor: signatures with an empty position set are removed from
    // the map. The returned set is a fresh, modifiable set.
    Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();

    Iterator<MethodOrCtorSignature> iter = bySignature.keySet().iterator();

    while (iter.hasNext()) {
      MethodOrCtorSignature sig = iter.next();

      InstancePositionSet ip = bySignature.get(sig);
      for (Position p : ip.getPositions()) {
        result.add(ParamPosition.getParamPosition(p, sig));
      }

      if (ip.isEmpty())
        iter.remove();

    }

    return result;
  }

  public void removeGlobalState() {
    Iterator<MethodOrCtorSignature> iter = bySignature.keySet().iterator();

    while (iter.hasNext()) {
      MethodOrCtorSignature sig = iter.next();

      InstancePositionSet ps = bySignature.get(sig);

      if (ps.containsGlobalState()) {
        // Only the global-state position is removed; signatures left with no positions are
        // dropped.
        ps.remove(Position.globalStatePosition);
      }

      if (ps.isEmpty())
        iter.remove();
    }
  }
}
