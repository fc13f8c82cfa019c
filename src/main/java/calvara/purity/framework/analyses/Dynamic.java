/*
 * Runs a dynamic purity analysis in this JVM and turns its results into a classification. The
 * class to execute and its argument come from the "dynamic-class" and "dynamic-param" files in the
 * input directory. PremainPurity.doDynamicAnalysis receives them with the incoming classification,
 * target classes and options, and leaves the discovered parameters and method execution counts in
 * its static fields. The counts are then added to those of the nearest earlier Dynamic node and
 * saved, so DynamicCompletion or a later Dynamic node can read them. parseArgs must run first,
 * since abbreviation, getMessage and run read dynamicOptions.
 */
package calvara.purity.framework.analyses;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import joe.main.utilities.ParameterClassification;
import joe.util.Files;
import joe.util.MethodOrCtorSignature;

import calvara.purity.DynamicAnalysisOptions;
import calvara.purity.framework.Analysis;
import calvara.purity.framework.AnalysisNode;
import calvara.purity.framework.AnalysisParameters;
import calvara.purity.online.PremainPurity;

import utilMDE.Options;

/**
 * Classification based on dynamic analysis results
 *
 */
public class Dynamic extends Analysis {
    /**
     * Set by parseArgs, either to the defaults or to the defaults overridden by the parsed
     * arguments; null before parseArgs runs.
     */
    protected DynamicAnalysisOptions dynamicOptions;

    private boolean verbose = true;

    @Override
    public String abbreviation() {
        return "DMD" + dynamicOptions.getOptionsAbbr();
    }

    protected String getClassToExecute(File inputDirectory) {
        try {
            // trim drops surrounding whitespace, such as a trailing newline in the file, so the
            // result is a bare class name.
            return Files.getFileContents(new File(inputDirectory, "dynamic-class")).trim();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    
    protected String getParameter(File inputDirectory) {
        try {
            return Files.getFileContents(new File(inputDirectory, "dynamic-param")).trim();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Each clause appears only when its option is on, or when the call threshold is above zero.
     */
    protected String getMessage() {
        return "running dynamic analysis:" 
        + (dynamicOptions.useMutableParameters? "using mutable_parameters, ":"") 
        + (dynamicOptions.classifyImmutablesWhenDone? "classifying_as_immutable_in_the_end, ":"") 
        + (dynamicOptions.numberOfCallsNeededToClassifyAsImmutable>0? "Classifying parameters as immutable after" + dynamicOptions.numberOfCallsNeededToClassifyAsImmutable + "calls,": "");
    }
    
    @Override
    public ParameterClassification run(AnalysisParameters paramaters) {
        System.err.println(getMessage());

        String classToExecute = getClassToExecute(paramaters.inputDirectory);
        String parameter = getParameter(paramaters.inputDirectory);

        // The classpath is this JVM's own classpath with the input directory appended, so classes
        // in the input directory can be loaded.
        PremainPurity.doDynamicAnalysis(System.getProperty("java.class.path") + File.pathSeparatorChar
                + paramaters.inputDirectory, classToExecute, parameter, paramaters.inClassification,
                paramaters.targetClasses, dynamicOptions, paramaters.tempDirectory);

        // Every target parameter starts as unknown, and only the parameters the run found are
        // moved out of that bucket.
        ParameterClassification outClass = ParameterClassification.entirelyUnknown(paramaters.targetClasses);

        outClass.addAllMutable(PremainPurity.discoveredMutable);
        outClass.addAllImmutable(PremainPurity.discoveredImmutable);

        updateExecutedMethods(PremainPurity.executedMethods, paramaters);

        return outClass;
    }

    /**
     * Updates the execution counts from the previous dynamic analysis with the counts from the
     * current one.
     * 
     * @param counts the execution counts of the current analysis
     * @param paramaters the parameters of the current analysis
     */
    private void updateExecutedMethods(Map<MethodOrCtorSignature, Integer> counts, AnalysisParameters paramaters) {
        // The search for the previous counts starts at the parent, because starting at this node
        // would find this node itself. For the chain Dynamic A, then X, then Dynamic B, the search
        // from B's parent X reaches A; B's counts plus A's are saved under B's directory.
        String previousDynamicAnalysisPath = getExecutionCountsDirectory(node.getParent(), paramaters.outputDirectory);
        String currentDynamicAnalysisPath = getExecutionCountsDirectory(node, paramaters.outputDirectory);
        
        ExecutionCounts summaryCounts = new ExecutionCounts(counts);

        ExecutionCounts toAdd = null;
        // This is null when no ancestor is a Dynamic node, and then only the current counts are
        // saved.
        if (previousDynamicAnalysisPath != null) {
            toAdd = new ExecutionCounts(previousDynamicAnalysisPath);
        }
        if (toAdd != null) {
            summaryCounts.add(toAdd, paramaters.targetClasses);
            System.out.println("Adding previous counts from " + previousDynamicAnalysisPath);
        }

        // save the saved counts for next analyses
        summaryCounts.save(currentDynamicAnalysisPath);
        System.out.println("Save summary counts to " + currentDynamicAnalysisPath);
        summaryCounts.saveHumanReadbale(currentDynamicAnalysisPath, paramaters.targetClasses);
    }
    
    /**
     * Returns the directory where last dynamic analysis should have save its output files. If not found,
     * returns null;
     * 
     * @param an the node from which to go up
     * @param outputDirectory the output directory of the analyses
     * @return the path of the execution counts directory of the last dynamic analysis, or null
     */
    public static String getExecutionCountsDirectory(AnalysisNode an, File outputDirectory) {
        File result = getLastDynamicClassificationDirectory(an, outputDirectory);
        if (result == null) {
            return null;
        }
        // For example, a classification directory "out/B" gives "out/B/executedMethods".
        return result.getPath() + "/" + "executedMethods";
    }
    
    private static File getLastDynamicClassificationDirectory(AnalysisNode an, File outputDirectory) {
        // Reaching null means the root's parent was passed without finding a Dynamic node.
        if (an == null) {
            return null;
        } else if (an.getAnalysis() instanceof Dynamic) {
            return an.getClassificationDirectory(outputDirectory);
        } else {
            return getLastDynamicClassificationDirectory(an.getParent(), outputDirectory);
        }
    }

    @Override
    public void parseArgs(String args) {
        dynamicOptions = DynamicAnalysisOptions.getDefaultDynamicOptions();
        // With null or empty arguments the defaults stay as they are.
        if (args != null && !args.equals("")) {
            Options options = new Options(dynamicOptions);
            try {
                String[] strings = options.parse(args);
                // Strings left over after parsing are not recognised options, so they are reported
                // as an argument error.
                if (strings.length != 0) {
                    throw new Options.ArgException("remaining unknown options " + strings);
                }
            } catch (Options.ArgException e) {
                options.print_usage("Unknown options to dynamic analysis: " + args);
                throw new IllegalStateException("Unknown options");
            }
        }
    }

    @Override
    public final boolean usesParameterGraphs() {
        return false;
    }

}
