/*
 * Runs the interprocedural propagation pass. It loads the unaliased and aliased parameter graphs
 * serialized in the input directory, and PropagateImpurity updates the incoming classification in
 * place. It then checks that no parameter classified immutable or mutable before the pass lost
 * that status. The input classification object itself is returned.
 */
package calvara.purity.framework.analyses;

import java.io.File;
import java.util.Set;

import joe.main.utilities.ParameterClassification;
import joe.util.CollectionsExt;
import joe.util.ParamPosition;
import joe.util.SerializationHelper;

import calvara.purity.callgraph.ParameterGraph;
import calvara.purity.callgraph.PropagateImpurity;
import calvara.purity.framework.Analysis;
import calvara.purity.framework.AnalysisParameters;
import calvara.purity.framework.BuildParameterGraphs;

/**
 * Runs a pass of the interprocedural propagation analysis.
 */
public final class Propagation extends Analysis {
    public String abbreviation() {
        return "PROP";
    }

    public void parseArgs(String args) {
        // no arguments
    }

    public ParameterClassification run(AnalysisParameters parameters) {
        // The copy is taken before propagation changes inClassification, and it serves as the
        // baseline for verifySanity.
        ParameterClassification copyOfIn = new ParameterClassification(parameters.inClassification);
        File unaliased = new File(parameters.inputDirectory, BuildParameterGraphs.PARAM_GRAPH_UNALIASED);
        File aliased = new File(parameters.inputDirectory, BuildParameterGraphs.PARAM_GRAPH_ALIASED);
        // Both graph files must already exist in the input directory, under the
        // BuildParameterGraphs names.
        ParameterGraph pgUnaliased = (ParameterGraph) SerializationHelper.readSerialized(unaliased);
        ParameterGraph pgAliased = (ParameterGraph) SerializationHelper.readSerialized(aliased);
        PropagateImpurity.propagateForFramework(pgUnaliased, pgAliased, parameters.inClassification);
        verifySanity(parameters.inClassification, copyOfIn);
        return parameters.inClassification;
    }

    private void verifySanity(ParameterClassification newClassification, ParameterClassification oldClassification) {
        verifyNotMissing("Immutable", oldClassification.getImmutable(), newClassification.getImmutable());
        verifyNotMissing("Mutable", oldClassification.getMutable(), newClassification.getMutable());
    }

    /**
     * A non-empty diff aborts the analysis and lists the lost positions one per line.
     */
    private void verifyNotMissing(String which, Set<ParamPosition> oldSet, Set<ParamPosition> newSet) {
        Set<ParamPosition> diff = CollectionsExt.diff(oldSet, newSet);
        if (!diff.isEmpty()) {
            throw new IllegalStateException(which + " parameters lost in propagation:\n" + CollectionsExt.toStringInLines(diff));
        }
    }

    public boolean usesParameterGraphs() { return true; }
}
