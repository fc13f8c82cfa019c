/*
 * Seeds the incoming classification with an intraprocedural static pass: SimpleStaticPurity is
 * built from the target classes, and its doSeeding result is the output. It takes no arguments and
 * does not use parameter graphs.
 */
package calvara.purity.framework.analyses;

import joe.main.utilities.ParameterClassification;

import calvara.purity.callgraph.SimpleStaticPurity;
import calvara.purity.framework.Analysis;
import calvara.purity.framework.AnalysisParameters;

/**
 * Intraprocedural static analysis that seeds the classification
 * using {@link SimpleStaticPurity}.
 */
public final class IntraMethod extends Analysis {

    public String abbreviation() { return "ISA"; }

    public void parseArgs(String args) {
        // no arguments
    }

    public ParameterClassification run(AnalysisParameters parameters) {
        SimpleStaticPurity staticPurity = new SimpleStaticPurity(parameters.targetClasses);
        return staticPurity.doSeeding(parameters.inClassification);
    }

    public boolean usesParameterGraphs() { return false; }
}
