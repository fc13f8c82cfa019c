package calvara.purity.framework;

import joe.main.utilities.ParameterClassification;

/**
 * An Analysis is a representation of a particular technique or run configuration
 * to determine parameters' mutability.
 * The structure of analyses are organized in an {@link AnalysisStructure}.
 * Every Analysis must give a way to run it on a set of classes.
 */
public abstract class Analysis {

    /**
     * The node in the AnalysisStructure representing this analysis.
     */
    protected AnalysisNode node;

    /**
     * Runs this analysis on the given parameters.
     * <p> Upon completion, the <code>ParameterClassification</code> resulting from
     * the analysis should be returned.
     * @param params the inputs to this analysis
     * @return Information deduced about the classification of the parameters of <code>targetClasses</code>
     */
    public abstract ParameterClassification run(AnalysisParameters params);

    /**
     * The abbreviation to be used for this analysis.
     */
    public abstract String abbreviation();

    /**
     * Returns true if and only if this analysis requires parameter graphs.
     */
    public abstract boolean usesParameterGraphs();

    /**
     * Initializes this analysis.  In particular, any subclass that requires any arguments
     * should parse them here, so they can be used in the {@link #run(AnalysisParameters)} method.
     */
    public final void init(AnalysisNode newNode, String args) {
        // The node is stored before parsing the arguments, so a parseArgs override can already
        // read it through getNode().
        this.node = newNode;
        // Arguments are parsed once per instance, because AnalysisNode caches the instance after
        // this call.
        this.parseArgs(args);
    }

    /**
     * Parse the options for this analysis.  This method should not be called directly;
     * it is called by {@link #init(AnalysisNode, String)}.
     */
    protected abstract void parseArgs(final String argString);

    /**
     * This should <strong>only</strong> be used for error reporting; do not
     * construct other analysis trees just by using this method.
     * @return The instance of {@link AnalysisNode} used to create this Analysis.
     */
    public AnalysisNode getNode() {
        // This is null until init has run.
        return node;
    }


}
