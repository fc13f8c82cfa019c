/*
 * Builds LaTeX tables that summarize classification results. For each directory given on the
 * command line, it loads per-node classification counts and timings through the pipeline structure
 * and writes summary.tex into that directory. With more than one directory, it also adds the
 * counts and timings per node across all of them and writes a combined table into the output
 * directory. Each row shows a node's mutable, immutable and unknown shares as percentages, its
 * time in seconds, and its time beyond its parent's.
 */
package calvara.purity.framework;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import joe.util.KeyToMultiSet;
import joe.util.XMLException;

import utilMDE.Option;
import utilMDE.Options;

public class SummarizeClassification
{
  @Option("Pipeline structure file")
  public static File structure = null;

  @Option("Output directory")
  public static File outputDirectory = null;

  /**
   * Each cell is written as "& value" padded with spaces to this width; longer text is kept whole.
   */
  private static final int COLUMN_WIDTH = 8;

  public static void main(final String[] args) throws XMLException, IOException
  {
    final List<File> dirs = parseCommandLine(args);

    final AnalysisStructure as = AnalysisStructure.createFromFile(structure);

    // Collects each node's values from every directory so they can be summed afterwards.
    final KeyToMultiSet<AnalysisNode,ClassificationSummary> totalSummaries = new KeyToMultiSet<AnalysisNode,ClassificationSummary>();
    final KeyToMultiSet<AnalysisNode,Long> totalTimings = new KeyToMultiSet<AnalysisNode,Long>();

    for ( final File dir : dirs )
    {
      final Map<AnalysisNode,ClassificationSummary> summaries = as.buildClassificationSummaries(dir);
      totalSummaries.addAll(summaries);

      final Map<AnalysisNode,Long> timings = as.loadTimingsFromFiles(dir);
      totalTimings.addAll(timings);

      writeLaTeXSummaries(dir, summaries, timings);
    }

    // With a single directory, its table was already written above, so no combined table is
    // needed.
    if ( dirs.size() > 1 )
    {
      final Map<AnalysisNode,ClassificationSummary> summedSummaries = new LinkedHashMap<AnalysisNode,ClassificationSummary>();
      for ( final AnalysisNode n : totalSummaries.keySet() )
      {
        summedSummaries.put(n,ClassificationSummary.sumSummaries(totalSummaries.getValues(n)));
      }

      final Map<AnalysisNode,Long> summedTimings = new LinkedHashMap<AnalysisNode,Long>();

      for ( final AnalysisNode n : totalTimings.keySet())
      {
        summedTimings.put(n, sum(totalTimings.getValues(n)));
      }

      // Creates the directory first so that summary.tex can be opened inside it.
      outputDirectory.mkdirs();
      writeLaTeXSummaries(outputDirectory, summedSummaries, summedTimings);
    }

    return;
  }

  /**
   * Returns null if any timing is missing, which later prints as "n/a". An empty collection gives 0.
   */
  private static final Long sum(final Collection<Long> values)
  {
    Long result = 0L;
    for (Long l:values)
    {
      if (l == null)
        return null;

      result = result + l;
    }

    return result;
  }

  private static final List<File> parseCommandLine(final String[] args)
  {
    final Options options = new Options(new Object[] {SummarizeClassification.class});

    final String[] inputDirNames = options.parse_and_usage(args);

    if ( inputDirNames.length == 0 )
    {
      options.print_usage("No classifications specified!", (Object[]) args);
      System.exit(1);
    }

    if (structure == null || outputDirectory == null)
    {
      options.print_usage(SummarizeClassification.class.getName(), (Object[]) args);
      System.exit(1);
    }

    final List<File> inputDirs = new ArrayList<File>();
    for ( final String dirName : inputDirNames )
    {
      inputDirs.add(new File(dirName));
    }

    return inputDirs;
  }

  private static final void
    writeLaTeXSummaries(final File outDir,
                        final Map<AnalysisNode,
                                  ClassificationSummary> summaries,
                        final Map<AnalysisNode,Long> timings)
    throws IOException
  {
    final PrintStream ps = startLaTeXSummary(outDir);

    boolean isGray = false;

    for ( final AnalysisNode node : summaries.keySet() )
    {
      final ClassificationSummary summary = summaries.get(node);

      // Toggled before each row, so the first row is gray and the rows alternate.
      isGray = !isGray;

      ps.print(lineHeader(node.getFullAbbreviatedName(), isGray));

      final int total = summary.getTotal();

      final int m = summary.getMutable();
      final int i = summary.getImmutable();
      final int u = summary.getUnknown();

      printPercent(ps, m, total);
      printPercent(ps, i, total);
      printPercent(ps, u, total);

      printTime(ps,timings,node);
      printTimeDelta(ps,timings, node);

      // Prints two backslashes, the LaTeX row terminator.
      ps.println("\\\\");
    }

    finishLaTeXSummary(ps);

    return;

  }

  private static final void printTime(final PrintStream ps,
                                      final Map<AnalysisNode,Long> timings,
                                      final AnalysisNode node)
  {
    final Long timeMS = timings.get(node);

    // Milliseconds become seconds rounded to one decimal, so 12345 gives "12.3"; a missing timing
    // prints "n/a".
    if (timeMS == null)
      printInColumn(ps, "n/a");
    else
      printInColumn(ps, round(div(timeMS, 1000L)));
  }

  private static final void printTimeDelta(final PrintStream ps,
                                           final Map<AnalysisNode,Long> timings,
                                           final AnalysisNode analysis)
  {
    final AnalysisNode parent = analysis.getParent();

    // A node with no parent reports its own full time as the delta.
    if (parent == null)
    {
      printTime(ps,timings, analysis);
      return;
    }

    final Long timeMS = timings.get(analysis);
    final Long parentTimeMS = timings.get(parent);

    // A parent time above the child's would give a negative delta, so the run stops with an
    // exception.
    if (timeMS!=null && parentTimeMS!=null && parentTimeMS>timeMS)
    {
      throw new IllegalStateException("Node:"+analysis.getFullAbbreviatedName()+"Time:"+timeMS +" parentTime:"+parentTimeMS);
    }

    // If either time is missing this prints "n/a"; otherwise it prints the difference in seconds,
    // so 5000 ms against a parent's 2000 ms prints "3.0".
    if ((timeMS == null) || (parentTimeMS == null))
      printInColumn(ps,"n/a");
    else
      printInColumn(ps,round(div(timeMS-parentTimeMS, 1000L)));
  }

  private static final String pad(final int width, final String s)
  {
    // Text already wider than the column is returned unpadded; for example, "& 37.5" is six
    // characters and gets two spaces.
    if ( s.length() > width )
    {
      return s;
    }

    return s + spaces(width - s.length());
  }

  private static final String spaces(final int i)
  {
    if ( i < 0 )
    {
      throw new IllegalArgumentException("Argument must be > 0 but was " + i);
    }

    final char[] cs = new char[i];

    Arrays.fill(cs,' ');

    return new String(cs);
  }

  private static final String lineHeader(final String name, final boolean grayRow)
  {
    // The name ends with a newline, so the row's cells follow on the next line.
    return (grayRow ? "\\grayrow " : "") + name + "\n";
  }

  private static final PrintStream startLaTeXSummary(final File outDir) throws FileNotFoundException
  {
    // Creates or overwrites summary.tex. The six columns match the header and the cells that each
    // row prints.
    final PrintStream ps = new PrintStream(new File(outDir, "summary.tex"));

    ps.println("\\begin{tabular}{|l||c|c|c|c|c|}");
    ps.println("\\hline");

    ps.println("{\\bf Analysis} & {\\bf mutable} & {\\bf immutable} & {\\bf unknown} & {\\bf time(s)}  & {\\bf delta(s)} \\\\");
    ps.println("\\hline");

    return ps;
  }

  private static final double div(final long i1, final long i2)
  {
    // Converting both sides to double avoids integer division.
    return (double) i1 / (double) i2;
  }

  private static final double percent(final int i, final int total)
  {
    // For example, 3 of 8 gives 37.5, while a total of zero gives 0/0, which is NaN.
    return div(i,total) * 100.0;
  }

  private static final void printPercent(final PrintStream ps,
                                         final int stat,
                                         final int total)
  {
    printInColumn(ps, round(percent(stat,total)));
  }

  private static final void printInColumn(final PrintStream ps, final String s)
  {
    ps.print(pad(COLUMN_WIDTH,"& " + s));
  }

  private static final String round(final double d)
  {
    // Formatting uses the default locale, so the decimal separator follows it.
    return String.format("%.1f", d);
  }

  private static final void finishLaTeXSummary(final PrintStream ps)
  {
    ps.println("\\end{tabular}");
    // Closes the stream opened by startLaTeXSummary, so this must be the last call on it.
    ps.close();

    return;
  }
}
