/*
 * Names the nine pairings of two classification labels, each one of mutable, immutable or unknown,
 * so that results from two sources can be cross-tabulated. The constructor is private, so the
 * static constants are the only instances. ALL_PAIRS fixes the order in which they are iterated,
 * and each pair maps to an output file name and a two-letter initials form.
 */
package calvara.purity.framework;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ClassificationPair
{
  public static final ClassificationPair UU = new ClassificationPair("unknown", "unknown");
  public static final ClassificationPair UI = new ClassificationPair("unknown", "immutable");
  public static final ClassificationPair UM = new ClassificationPair("unknown", "mutable");
  public static final ClassificationPair IU = new ClassificationPair("immutable", "unknown");
  public static final ClassificationPair II = new ClassificationPair("immutable", "immutable");
  public static final ClassificationPair IM = new ClassificationPair("immutable", "mutable");
  public static final ClassificationPair MU = new ClassificationPair("mutable", "unknown");
  public static final ClassificationPair MI = new ClassificationPair("mutable", "immutable");
  public static final ClassificationPair MM = new ClassificationPair("mutable", "mutable");

  private final String first;
  private final String second;

  private ClassificationPair(final String first, final String second)
  {
    this.first = first;
    this.second = second;
    return;
  }

  public String getFirstInitial()
  {
    // Takes the first character and uppercases it, so "mutable" gives "M".
    return first.substring(0,1).toUpperCase();
  }

  public String getSecondInitial()
  {
    return second.substring(0,1).toUpperCase();
  }

  public String getFirst()
  {
    return first;
  }

  public String getSecond()
  {
    return second;
  }

  public File getOutputFile(final File dir)
  {
    // The file name joins both labels with a hyphen, so MI gives "mutable-immutable" inside dir.
    return new File(dir, getFirst() + "-" + getSecond());
  }

  /**
   * The order steps through mutable, immutable and unknown on the first label, and the same on the
   * second label within each; callers that loop over the pairs see this order.
   */
  public static final List<ClassificationPair> ALL_PAIRS =
    Collections.unmodifiableList(Arrays.asList(MM,MI,MU,IM,II,IU,UM,UI,UU));

  public boolean equals(final Object o)
  {
    if ( !(o instanceof ClassificationPair) ) return false;
    final ClassificationPair c = (ClassificationPair) o;

    return getFirst().equals(c.getFirst()) &&
           getSecond().equals(c.getSecond());
  }

  public int hashCode()
  {
    return getFirst().hashCode() * getSecond().hashCode();
  }

  public String toString()
  {
    return "ClassificationPair(" + getFirst() + "," + getSecond() + ")";
  }
}
