/*
 * Command-line entry point that loads one pipeline structure file and runs every analysis in it
 * over the input directory, writing outputs to the output directory. The JDK mutable and immutable
 * sets from Globals are passed in alongside.
 */
package calvara.purity.framework;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import joe.Globals;
import joe.util.XMLException;

import utilMDE.Option;
import utilMDE.Options;

public final class RunFramework
{
  @Option("Pipeline structure file")
  public static File structure = null;

  @Option("Directory containing input files")
  public static File inputDirectory = null;

  @Option("Directory to write output files into")
  public static File outputDirectory = null;

  public static File tempDirectory = null;

  public static void main(final String[] args) throws XMLException, IOException
  {
    parseCommandLine(args);

    final AnalysisStructure as =
      AnalysisStructure.createFromFile(structure);

    as.executeAllAnalyses(Globals.jdkMutables(),
                          Globals.jdkImmutables(),
                          outputDirectory,
                          inputDirectory);

    return;
  }

  private static final void parseCommandLine(final String[] args)
  {
    final Options options = new Options(new Object[] {RunFramework.class});

    // Any positional argument is rejected, and all three annotated options must be set; otherwise
    // usage is printed and the process exits with status 1.
    final String[] strings = options.parse_and_usage(args);

    if ( strings.length != 0 )
    {
      options.print_usage("Unknown options: " + Arrays.toString(strings), (Object[]) args);
      System.exit(1);
    }

    if (structure == null || inputDirectory == null || outputDirectory == null)
    {
      options.print_usage(RunFramework.class.getName(), (Object[]) args);
      System.exit(1);
    }

    return;
  }
}
