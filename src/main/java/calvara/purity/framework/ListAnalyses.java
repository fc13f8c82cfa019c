/*
 * Prints the structure of each pipeline file named on the command line, one per argument and in
 * order, and exits with status 1 when no file is given.
 */
package calvara.purity.framework;

import java.io.File;

import joe.util.XMLException;

import utilMDE.Options;

public final class ListAnalyses
{
  public static void main(final String[] args) throws XMLException
  {
    final String[] fileNames = parseCommandLine(args);

    for ( final String fileName : fileNames )
    {
      final AnalysisStructure structure =
        AnalysisStructure.createFromFile(new File(fileName));

      System.out.println(structure.toString());
    }

    return;
  }

  private static String[] parseCommandLine(final String[] args)
  {
    final Options options = new Options(new Object[]{ListAnalyses.class});

    // The leftover arguments are the file names; this class declares no options.
    final String[] strings = options.parse_and_usage(args);

    if ( strings.length == 0 )
    {
      options.print_usage("Expecting file names", new Object[0]);
      System.exit(1);
    }

    return strings;
  }

  private ListAnalyses()
  {
    throw new IllegalStateException("no instances");
  }
}
