package calvara.purity.framework.analyses;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import joe.main.utilities.ParameterClassification;
import joe.util.ClassParameters;
import joe.util.CollectionsExt;
import joe.util.Files;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;

import calvara.purity.PurityFileReader;
import calvara.purity.PurityInfoEditor;
import calvara.purity.framework.Analysis;
import calvara.purity.framework.AnalysisParameters;

/**
 * This category of analyses returns the Strictly Immutable
 * classification as given by the JPPA results in the input directory.
 * 
 */
public final class AlexImmutable extends Analysis {

    private static final String ALEX_IMMUTABLE = "alex-immutable";
    private static final String ALEX_METHODS = "alex-methods";

    private JppaOptions jppaOptions;

    @Override
    public String abbreviation() {
        // The trailing "H" marks runs where unlisted parameters of analysed methods count as
        // mutable.
        return jppaOptions.computeMutables ? "LoadJPPAH" : "LoadJPPA";
    }

    @Override
    public ParameterClassification run(final AnalysisParameters parameters) {
        // Reads the precomputed alex-immutable file from the input directory instead of running
        // JPPA.
        Set<ParamPosition> readImms = readImmutables(parameters.inputDirectory);
        return classifyJppa(readImms, parameters.targetClasses, parameters.inputDirectory, abbreviation(),
                jppaOptions.computeMutables);
    }

    /**
     * Classify the immutables and mutables.  When doing this
     * calculation, we read the "alex-methods" file which was created
     * during the analysis, and consider only the methods that JPPA
     * considered in the computation of "immutables".  All parameters of
     * those methods that are not in the given immutables are classified
     * as mutables.  The JPPA analysis considers parameters as
     * "immutables" only.
     * 
     * @param readImms the read immutables
     * @param targetClasses the target classes whose parameters are classified
     * @param inDir the input directory containing the "alex-methods" file
     * @param name the name of the resulting classification
     * @param computeMutables if false, the mutables are placed in the
     * unknown bucket.
     * @return the parameter classification which corresponds to the
     * given immutables. 
     */
    public static ParameterClassification classifyJppa(Set<ParamPosition> readImms, final List<String> targetClasses,
            final File inDir, String name, boolean computeMutables) {
        // Only parameters of methods JPPA actually analysed can become mutable; everything else
        // stays unknown.
        Set<ParamPosition> alexAll = getParamsInJPPAAnalyzedMethods(inDir);
        // all parameters of the target classes
        Set<ParamPosition> all = ClassParameters.findAllParameters(targetClasses);
        Set<ParamPosition> ims = readImms;
        // A parameter of an analysed method that JPPA did not report immutable is inferred
        // mutable. This is a set difference, so immutables always win.
        Set<ParamPosition> muts = CollectionsExt.diff(alexAll, ims);
        // Unknown is everything in the target classes that is neither immutable nor mutable, so
        // the three sets do not overlap.
        Set<ParamPosition> unknown = CollectionsExt.diff(all, CollectionsExt.union(ims, muts));
        // Without computeMutables, inferred mutables are demoted to unknown, so the classification
        // holds immutable and unknown only.
        if (!computeMutables) {
            unknown = CollectionsExt.union(muts, unknown);
            muts = Collections.emptySet();
        }
        ParameterClassification result = new ParameterClassification(name);
        // Copies into LinkedHashSets to keep iteration order and give the classification mutable
        // sets it can edit, such as removeContructorReceivers.
        result.setImmutable(rwcopy(ims));
        result.setMutable(rwcopy(muts));
        result.setUnknown(rwcopy(unknown));
        result.removeContructorReceivers();
        
        return result;
    }
    
    // XXX: HACK. Preserve the sorting order.
    private static <T> Set<T> rwcopy(Set<T> s) {
        return new LinkedHashSet<T>(s);
    }

    private Set<ParamPosition> readImmutables(File inDir) {
        // TODO Make this silent!
        // XXX: HACK
        try {
            File immutableFile = new File(inDir, ALEX_IMMUTABLE);
            return PurityFileReader.createFromFile(immutableFile).asParamPositionSet();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    
    // START: misc. utility functions.

    
    private static Set<ParamPosition> getParamsInJPPAAnalyzedMethods(File inDir) {
        Set<ParamPosition> result = getAllParamsForKnownMethods(inDir);
        // Primitive and immutable-class parameters and constructor receivers are removed, so they
        // never become inferred mutables.
        return removeTrivialsAndConstructorReceivers(result);
    }

    private static Set<ParamPosition> removeTrivialsAndConstructorReceivers(Set<ParamPosition> result) {
        PurityInfoEditor editor = new PurityInfoEditor(result);
        editor.removePrimitiveAndImmutableClasses();
        editor.removeCtorReceiver();
        return editor.asParamPositionSet();
    }

    private static Set<ParamPosition> getAllParamsForKnownMethods(File inDir) {
        List<String> methodsList = getKnownMethodList(inDir);
        Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();
        // Duplicate positions from repeated method lines collapse in the set, and the first-seen
        // order is kept.
        for (String method : methodsList) {
            MethodOrCtorSignature sig = MethodOrCtorSignature.getMethodDefinition(method);
            result.addAll(sig.getAllParameterPositions());
        }
        return result;
    }

    private static List<String> getKnownMethodList(File inDir) {
        try {
            File methodFile = new File(inDir, ALEX_METHODS);
            return getAppLines(methodFile);
        } catch (IOException e) {
            // The IOException cause is not attached, so only the file name appears in the failure.
            throw new IllegalStateException("Cannot read the list of method " + ALEX_METHODS);
        }
    }
    
    public static List<String> getAppLines(File file) throws IOException {
        // The list is copied first so removeMatching can change it, since the list returned by
        // readWhole may not allow that.
        final List<String> lines = rwcopy(Files.readWhole(file));
        // The pattern is a regex matched against each line; names starting with "java" or "gnu",
        // including "javax", are removed.
        return CollectionsExt.removeMatching("java.*|gnu.*", lines);
    }
    
    // END: misc. utility functions.

    // XXX: Hack
    private static <T> List<T> rwcopy(List<T> s) {
        return new ArrayList<T>(s);
    }

    @Override
    public boolean usesParameterGraphs() {
        return false;
    }

    @Override
    public void parseArgs(String args) {
        jppaOptions = JppaOptions.create(args);
    }
}
