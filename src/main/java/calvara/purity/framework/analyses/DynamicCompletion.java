package calvara.purity.framework.analyses;

import java.io.File;

import joe.main.utilities.ParameterClassification;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;

import calvara.purity.framework.Analysis;
import calvara.purity.framework.AnalysisNode;
import calvara.purity.framework.AnalysisParameters;

import utilMDE.Option;
import utilMDE.Options;

/**
 * Classification based on dynamic analysis results.
 * Every still unknown parameter of a sufficiently often executed method is classified as immutable.
 */
public class DynamicCompletion extends Analysis {
    /**
     * The Options parser fills this field by reflection through new Options(this).
     */
    @Option("Classify as immutable parameters that were executed at least this many time")
    private Integer numOfMinimumExecutions = 1;

    public boolean verbose = false;

    @Override
    public String abbreviation() {
        return "DCOM";
    }

    protected String getMessage() {
        return "Completing dynamic analysis. All executed parameters will be classified as immutable:";
    }

    @Override
    public ParameterClassification run(AnalysisParameters paramaters) {
        System.err.println(getMessage());

        // Works on a copy so the input classification is not changed when parameters are promoted.
        ParameterClassification outClassification = new ParameterClassification(paramaters.inClassification);

        try {
            ExecutionCounts counts = getCounts(paramaters.outputDirectory, node);

            for (ParamPosition unk : paramaters.inClassification.getUnknown()) {
                MethodOrCtorSignature method = unk.getSignature();
                // Unknown parameters of methods that were never executed stay unknown.
                if (!counts.getCounts().containsKey(method)) { // method was not executed
                    continue;
                }

                Integer count = counts.getCounts().get(method);
                // Auto-unboxing; the threshold is inclusive, so with the default of 1 any executed
                // method qualifies.
                if (count < numOfMinimumExecutions) {
                    continue;
                }

                if (verbose) {
                    System.out.println("Classifying " + unk + " as immutable. The method has been executed "
                            + count + " times");
                }
                outClassification.addImmutable(unk);
            }

            return outClassification;
        } catch (CountNotFoundException e) {
            System.out
                    .println("Method execution counts were not found. Did you actually run a dynamic analysis ?"
                            + e.getMessage());
            // On missing counts the input is returned unchanged rather than failing the pipeline.
            return paramaters.inClassification;
        }
    }
    
    /**
     * Read the method execution counts from a previous execution of the {@link Dynamic} analysis.
     * 
     * @param outputDirectory the output directory of the analyses
     * @param node the node from which to look up the last {@link Dynamic} analysis
     * @return the execution counts of the last {@link Dynamic} analysis
     */
    public static ExecutionCounts getCounts(File outputDirectory, AnalysisNode node) throws CountNotFoundException {
        String dir = null;
        try {
            // A null directory, when no Dynamic ancestor exists, makes the constructor fail, which
            // is reported as CountNotFoundException.
            dir = Dynamic.getExecutionCountsDirectory(node, outputDirectory);
            return new ExecutionCounts(dir);
        } catch (Exception e) {
            throw new CountNotFoundException(dir, e);
        }
    }

    @Override
    public void parseArgs(String args) {
        if (args != null && !args.equals("")) {
            Options options = new Options(this);
            try {
                String[] strings = options.parse(args);
                if (strings.length != 0) {
                    throw new Options.ArgException("remaining unknown options " + strings);
                }
            } catch (Options.ArgException e) {
                options.print_usage("Unknown options to dynamicCompletion: " + args);
                throw new IllegalStateException("Unknown options");
            }
        } else {
            // Empty arguments restore the default threshold; a parsed run keeps whatever the
            // options set.
            numOfMinimumExecutions = 1;
        }
    }

    @Override
    public final boolean usesParameterGraphs() {
        return false;
    }

}
