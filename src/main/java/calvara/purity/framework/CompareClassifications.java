/*
 * Command-line entry point that loads two pipeline structure files and asks the first to compare
 * its classifications pair by pair against the second, writing the results under the output
 * directory. The option parser fills the annotated static fields, so parseCommandLine must run
 * before main reads them.
 */
package calvara.purity.framework;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import joe.util.XMLException;

import utilMDE.Option;
import utilMDE.Options;

public class CompareClassifications
{
  @Option("First pipeline structure file")
  public static File firstStructure = null;

  @Option("Secomd pipeline structure file")
  public static File secondStructure = null;

  @Option("Directory with classifications and to write comparisons into")
  public static File outputDirectory = null;

  /**
   * Not checked in parseCommandLine, so it may still be null when it is passed to compareAllPairs.
   */
  @Option("Only compare these classes")
  public static File justTheseClasses = null;

  public static void main(final String[] args) throws XMLException, IOException
  {
    parseCommandLine(args);

    final AnalysisStructure firstAS = AnalysisStructure.createFromFile(firstStructure);
    final AnalysisStructure secondAS = AnalysisStructure.createFromFile(secondStructure);

    firstAS.compareAllPairs(outputDirectory, secondAS, justTheseClasses);

    return;
  }

  private static final void parseCommandLine(final String[] args)
  {
    final Options options = new Options(new Object[] {CompareClassifications.class});

    // Anything left after option parsing is unexpected, because this tool takes no positional
    // arguments.
    final String[] strings = options.parse_and_usage(args);

    if ( strings.length != 0 )
    {
      options.print_usage("Unknown options: " + Arrays.toString(strings), (Object[]) args);
      System.exit(1);
    }

    if (firstStructure == null || secondStructure == null || outputDirectory == null)
    {
      options.print_usage(CompareClassifications.class.getName(), (Object[]) args);
      System.exit(1);
    }

    return;
  }
}
