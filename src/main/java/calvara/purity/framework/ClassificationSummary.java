/*
 * Holds counts of mutable, immutable and unknown items for one classification, and adds several
 * such counts together.
 */
package calvara.purity.framework;

import java.util.Collection;

public class ClassificationSummary
{
  private final int mutable;
  private final int immutable;
  private final int unknown;

  public ClassificationSummary(final int mutable, final int immutable, final int unknown)
  {
    this.mutable = mutable;
    this.immutable = immutable;
    this.unknown = unknown;
    return;
  }

  public int getMutable()
  {
    return mutable;
  }

  public int getImmutable()
  {
    return immutable;
  }

  public int getUnknown()
  {
    return unknown;
  }

  public int getTotal()
  {
    // The total is the plain sum of the three counts, which SummarizeClassification uses as the
    // denominator for its percentages.
    return mutable + immutable + unknown;
  }

  /**
   * Adds the counts field by field; an empty collection yields a summary of zeros.
   */
  public static ClassificationSummary sumSummaries(final Collection<ClassificationSummary> summaries)
  {
    int m = 0;
    int i = 0;
    int u = 0;

    for ( final ClassificationSummary s : summaries )
    {
      m += s.getMutable();
      i += s.getImmutable();
      u += s.getUnknown();
    }

    return new ClassificationSummary(m,i,u);
  }
}
