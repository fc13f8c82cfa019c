/*
 * Analysis step that reads a list of immutable parameter positions from a file in the input
 * directory, named by the subclass, and marks them immutable. It then marks the positions reported
 * as unknown as mutable.
 */
package calvara.purity.framework;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import joe.main.utilities.ParameterClassification;
import joe.util.ParamPosition;

import calvara.purity.PurityFileReader;

public abstract class ImmutableFile extends Analysis
{
  protected abstract String immutableFileName();

  public final ParameterClassification run(final AnalysisParameters parameters)
  {
    final File immutableFile = new File(parameters.inputDirectory, immutableFileName());
    final Set<ParamPosition> imms;
    try
    {
      imms = PurityFileReader.createFromFile(immutableFile).asParamPositionSet();
    }
    catch ( final IOException e )
    {
      // Read failures become unchecked exceptions, since run declares no checked exceptions.
      throw new IllegalStateException(e);
    }

    parameters.inClassification.addAllImmutable(imms);
    parameters.inClassification.addAllMutable(parameters.inClassification.getUnknown());

    return parameters.inClassification;
  }

  public final boolean usesParameterGraphs()
  {
    return false;
  }
}
