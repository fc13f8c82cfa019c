/*
 * Records, for one target analysis node, how many items fall into each classification pair when
 * compared against each of several source nodes, keyed by source node and pair. Summaries that
 * share the same target and the same set of sources can be added cell by cell into one total.
 */
package calvara.purity.framework;

import java.util.Collection;

import joe.util.DoubleKeyMap;

public final class ComparisonSummary
{
  private final AnalysisNode toAnalysis;
  private final DoubleKeyMap<AnalysisNode,ClassificationPair,Integer> stats = new DoubleKeyMap<AnalysisNode,ClassificationPair,Integer>();

  public ComparisonSummary(final AnalysisNode toAnalysis)
  {
    this.toAnalysis = toAnalysis;
    return;
  }

  public void addComparison(final AnalysisNode fromNode,
                            final ClassificationPair pair,
                            final Integer count)
  {
    stats.put(fromNode,pair,count);
    return;
  }

  public Integer getComparison(final AnalysisNode fromNode,
                               final ClassificationPair pair)
  {
    return stats.get(fromNode,pair);
  }

  /**
   * Adds the counts for all nine pairs. Every pair must have a count for fromNode, because a
   * missing one unboxes from null and throws NullPointerException.
   */
  public int getTotal(final AnalysisNode fromNode)
  {
    int sum = 0;
    for ( final ClassificationPair pair : ClassificationPair.ALL_PAIRS )
    {
      sum += getComparison(fromNode,pair);
    }

    return sum;
  }

  public AnalysisNode getToAnalysis()
  {
    return toAnalysis;
  }

  public Collection<AnalysisNode> getFromAnalyses()
  {
    return stats.getK1Set();
  }

  /**
   * Returns null for an empty collection. The first summary fixes the target and the set of
   * sources, and each later summary must match both.
   */
  public static ComparisonSummary sumSummaries(final Collection<ComparisonSummary> summaries)
  {
    ComparisonSummary total = null;
    AnalysisNode to = null;
    Collection<AnalysisNode> froms = null;

    for ( final ComparisonSummary summary : summaries )
    {
      if ( total == null )
      {
        to = summary.getToAnalysis();
        froms = summary.getFromAnalyses();
        total = new ComparisonSummary(to);
      }

      if ( !summary.getToAnalysis().equals(to) )
      {
        throw new IllegalStateException("Can only sum summaries to the same analysis!");
      }

      if ( !summary.getFromAnalyses().equals(froms) )
      {
        throw new IllegalStateException("Can only sum summaries from the same analyses!");
      }

      for ( final AnalysisNode from : froms )
      {
        for ( final ClassificationPair pair : ClassificationPair.ALL_PAIRS )
        {
          // The total starts with no entries, so a missing cell counts as zero; for example,
          // counts of 3 and 5 for one source and pair give 8.
          Integer sumSoFar = total.getComparison(from,pair);
          if ( sumSoFar == null )
          {
            sumSoFar = 0;
          }

          final Integer here = summary.getComparison(from,pair);

          final Integer count = sumSoFar + here;

          total.addComparison(from,pair,count);
        }
      }
    }

    return total;
  }
}
