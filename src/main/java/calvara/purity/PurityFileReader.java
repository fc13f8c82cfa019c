package calvara.purity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;

import calvara.parse.InstancePositionSet;

import utilMDE.UtilMDE;

/**
 * Supports reading-in java classes and methods and decides if a method is a pure method. The pure methods should be identified in
 * a file such that each pure method is on a separate line of the file in the format:  signature of
 * the pure method in the format <class '.' method> followed by a set: a subset of 0..n-1 where n is the number of parameters and
 * the actual parameters (0..n-1) identified as pure. For example, given:
 * <br/>
 * <code>
 * <br/>mypack.Some.println(Ljava/lang/Integer;)V 0 1
 * <br/>mypack.Some.println(Ljava/lang/Integer;)V 2
 * <br/>mypack.Some.println(Ljava/lang/Integer;)V 0 1 RC RV
 * </code>
 * <br/>
 * We represent the associaion of the second parameter of println to function println and so forth.
 * {@link calvara.parse.InstancePositionSet} defines the positions that appear in a method signature line above.
 *
 * Temporary Solution It is a feature not to fail for a bad signature, because for example if there are abstract/interface methods
 * class hierarchy methods for which we do not have an implementation and those are marked purity info by mistake, then it should
 * be ok.
 */
public final class PurityFileReader {

  /**
   * Mapping from signatures to instance positions;
   */
  private Map<MethodOrCtorSignature, InstancePositionSet> bySignature;

  /**
   * Creates empty PurityFileReader.
   */
  private PurityFileReader() {
    bySignature = new LinkedHashMap<MethodOrCtorSignature, InstancePositionSet>();
  }


  /**
   * Creates a PurityFileReader given a set of strings where each string is a pure declaration.
   * a string is a pure declaration if it is a pure method in the format:
   * a string <signature> <set of pure positions>: where the signature is of the form
   * "package.classname.methodName(signature of parameters)methodSignature"
   * The pure positions is a set of parameter positions (0..n-1) where n is the number of paramters and the entry defines the
   * parameter as pure, or one of the special values: RC, RV, GS (for receiver, return value, and global state respectively).
   * IMPORTANT: this constructor does not do deep copy
   */
  private PurityFileReader(Set<String> pure) {
    if (pure == null)
      throw new IllegalArgumentException("null not allowed");

    if (pure.contains(null))
      throw new IllegalArgumentException("null should not be an element of the purity info");

    this.bySignature = bySignature(pure);
  }

  /**
   * Constructors are never rejected; a method is rejected when its modifiers carry the abstract or
   * interface bit, since such a method has no body whose purity can be recorded.
   */
  public static boolean unexpectedInPurityFiles(MethodOrCtorSignature sig) {
    if (sig.isConstructor())
      return false;

    int mod = sig.getMethod().getModifiers();
    return Modifier.isAbstract(mod) || Modifier.isInterface(mod);
  }


  /**
   * Lines are parsed in the set's iteration order. Two lines for the same signature are merged, so
   * "m()V 0 1" and "m()V 2" together give positions {0, 1, 2}.
   */
  private Map<MethodOrCtorSignature, InstancePositionSet> bySignature(Set<String> pureSignatures) {
    Map<MethodOrCtorSignature, InstancePositionSet> result =
      new LinkedHashMap<MethodOrCtorSignature, InstancePositionSet>(pureSignatures.size());

    for (String pureSig : pureSignatures) {
      // Tokens are split on a single space only. "m()V  0" (two spaces) yields an empty middle
      // token, which fails parseInt and is reported as a non-integer entry. A tab is not a
      // separator.
      String[] sigInfos = pureSig.trim().split(" ");

      // A bare signature with no positions is rejected. A blank line reaches here as the single
      // token "" and is rejected the same way.
      if (sigInfos.length < 2)
        throw new IllegalStateException(
                                        "Pure or nonpure method information should be the method signature followed by at least one of the following [receiver] [returnValue] Set(0,..,n-1) where n is the number of parameters:"
                                                + pureSig);

      // signatures of Hashtable$HashEnumerator are skipped.
      if (sigInfos[0].trim().contains("Hashtable$HashEnumerator"))
        continue;

      // Only the trimmed first token is the signature; everything after it is a position token.
      MethodOrCtorSignature sig = MethodOrCtorSignature.getMethodDefinition(sigInfos[0].trim());

      // Abstract and interface methods are skipped with a message instead of aborting the whole
      // load.
      if (unexpectedInPurityFiles(sig)) {
        System.err
          .println("Temporary change undo cvs mutable/Immutable classification is immpossible on method. It is either a ctor/abstract/interface: "
                           + sig);
        continue;
      }

      // receiver, return value vs. parameters are annotated with distinct identifiers.
      boolean receiver = false;
      boolean returnValue = false;
      boolean globalState = false;

      Set<Integer> params = new LinkedHashSet<Integer>();
      // Start at 1 because index 0 holds the signature.
      for (int i = 1; i < sigInfos.length; i++) {
        String curr = sigInfos[i].trim();
        if (curr.equals("RC"))
          receiver = true;
        else if (curr.equals("RV"))
          returnValue = true;
        else if (curr.equals("GS"))
          globalState = true;
        else
          try {
            int paramPosition = Integer.parseInt(curr);
            // A method with 2 parameters accepts 0 and 1; "2" is rejected.
            if (paramPosition >= sig.findParamClasses().length)
              throw new IllegalStateException(
                                              "The integers set in a pure/impure method definition should contains integers from 0 to n-1 (where n is the number of parameters to the function: "
                                                      + pureSig);
            // A repeated index on one line is an error. A repeated RC, RV or GS only sets its flag
            // again, and repeats across lines are merged further down.
            boolean wasnew = params.add(paramPosition);
            if (!wasnew)
              throw new IllegalStateException(
                                              "The integers set in a pure/impure method definition should contains distinct integers from 0 to n-1 (where n is the number of parameters to the function: "
                                                      + pureSig);
          } catch (NumberFormatException e) {
            throw new IllegalStateException(
                                            "pure/impure method definition should contain only integers: " + pureSig);
          }
      }

      InstancePositionSet addedPS = new InstancePositionSet(receiver, returnValue, params, globalState);

      // Merging keeps the union of both lines' positions rather than letting the later line
      // overwrite the earlier one.
      if (result.containsKey(sig)) {
        InstancePositionSet oldPS = result.get(sig);
        InstancePositionSet newPS = oldPS.getMerged(addedPS);
        result.put(sig, newPS);
      }
      else {
        result.put(sig, addedPS);
      }
    }

    return result;
  }

  public int size() {
    return bySignature.size();
  }

  /**
   * returns true if signature is in the set, and if instanceposition set contains the parametersets.
   */
  public boolean contains(InstancePositionSet position, MethodOrCtorSignature signature) {
    // A signature absent from the file is never pure at any position.
    InstancePositionSet instancePositionSet = this.bySignature.get(signature);
    if (instancePositionSet == null) {
      return false;
    }
    else {
      return instancePositionSet.contains(position);
    }
  }

  /*
   * returns true if signature is in the set and the position is pure for that func.
   *
   * @param position
   *          a parameter position argument.
   * @param signature
   *          the function signature argument.
   * @return true if signature is in the set, and if posiion is contained for the method in the purity info.
   */
  public boolean contains(Position position, MethodOrCtorSignature signature) {
    InstancePositionSet instancePositionSet = this.bySignature.get(signature);
    if (instancePositionSet == null) {
      return false;
    }
    else {
      return instancePositionSet.contains(position);
    }
  }

  /**
   * Returns null for a signature that was not listed or was skipped while loading.
   */
  public InstancePositionSet getInstancePositionSet(MethodOrCtorSignature sig) {
    return bySignature.get(sig);
  }

  @Override
  public String toString() {
    return bySignature.toString();
  }

  public static PurityFileReader createFromFile(String fileName) throws IOException {
    return createFromReader(UtilMDE.lineNumberFileReader(fileName));
  }

  public static PurityFileReader createFromFile(File file) throws IOException {
    return createFromFile(file.getPath());
  }

  public static PurityFileReader createFromLines(String lines) throws IOException {
    return createFromReader(new LineNumberReader(new StringReader(lines)));
  }

  /**
   * Creates PurityfileReader from input stream. The stream is read until its end.
   */
  public static PurityFileReader createFromInputStream(InputStream inputStream) throws IOException {
    // InputStreamReader without a charset decodes with the platform default charset.
    return createFromReader(new LineNumberReader(new BufferedReader(new InputStreamReader(inputStream))));
  }

  /**
   * The reader is closed in the finally block even when a malformed line makes construction throw.
   */
  private static PurityFileReader createFromReader(LineNumberReader reader) throws IOException {
    try {
      // The LinkedHashSet drops lines that are identical after trimming and keeps first-appearance
      // order. That order becomes the iteration order of the signature map.
      Set<String> pure = new LinkedHashSet<String>();
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        line = line.trim();
        // Only lines whose first non-blank character is '#' are skipped. Blank lines are kept and
        // later fail the token-count check.
        boolean isComment = line.startsWith("#");
        if (!isComment) {
          pure.add(line);
        }
      }
      return new PurityFileReader(pure);
    } finally {
      reader.close();
    }
  }

  /**
   * @return an unmodifiable view of the content of the pure file info.
   */
  public Set<ParamPosition> asParamPositionSet() {
    // Produces one ParamPosition per listed position, so a line "m()V 0 RC" contributes two
    // entries.
    Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();

    for (Map.Entry<MethodOrCtorSignature, InstancePositionSet> pair : bySignature.entrySet()) {
      InstancePositionSet ip = pair.getValue();

      for (Position p : ip.getPositions()) {
        result.add(ParamPosition.getParamPosition(p, pair.getKey()));
      }
    }

    return Collections.unmodifiableSet(result);
  }

  public Set<MethodOrCtorSignature> getMethods() {
    // Iterates in the order signatures first appeared in the input.
    return Collections.unmodifiableSet(bySignature.keySet());
  }

  /**
   * Loads the pure parameter positions from the purity file at the given path.
   */
  public static Set<ParamPosition> getPositions(String path) {
    try {
      return PurityFileReader.createFromFile(path).asParamPositionSet();
    } catch (IOException e) {
      throw new IllegalStateException("Could not load precomputed parameters from " + path + e);
    }
  }

}
