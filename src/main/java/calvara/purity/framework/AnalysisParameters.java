/*
 * Bundles the five inputs an analysis's run method receives into one holder whose fields cannot be
 * reassigned; AnalysisNode.execute builds it just before calling run.
 */
package calvara.purity.framework;

import java.io.File;
import java.util.List;

import joe.main.utilities.ParameterClassification;

/**
 * Package up the parameters that each analysis receives into one data-structure.
 */
public final class AnalysisParameters {

    public final List<String> targetClasses;
    /**
     * Starting classification: the parent node's saved result, or all unknown for a root, with the
     * precalculated mutable and immutable parameters added.
     */
    public final ParameterClassification inClassification;
    public final File inputDirectory;
    public final File outputDirectory;
    public final File tempDirectory;
    
    public AnalysisParameters(final List<String> targetClasses,
                              final ParameterClassification inClassification,
                              final File inputDirectory,
                              final File outputDirectory,
                              final File tempDirectory) {
        this.targetClasses = targetClasses;
        this.inClassification = inClassification;
        this.inputDirectory = inputDirectory;
        this.outputDirectory = outputDirectory;
        this.tempDirectory = tempDirectory;
    }
    
}
