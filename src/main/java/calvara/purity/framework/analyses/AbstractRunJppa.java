package calvara.purity.framework.analyses;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import joe.main.utilities.ParameterClassification;
import joe.util.CollectionsExt;
import joe.util.Command2;
import joe.util.Files;
import joe.util.ParamPosition;

import calvara.purity.PurityFileReader;
import calvara.purity.framework.Analysis;
import calvara.purity.framework.AnalysisParameters;

/**
 * The connection between Calvara and the JPPA framework, by which we
 * get an initial purity analysis to try and classify mutable/immutable
 * parameters.
 * 
 */
public abstract class AbstractRunJppa extends Analysis {
    /**
     * The {@code runjppa-immutable} file is the same format as a JPPA
     * purity summary file.  It is the output file of the runjppa
     * analyses.
     */
    private static final String FILE_JOE_PURITY_FILE = "tmp-runjppa-immutable";
    /**
     * Names the file where JPPA lists the methods it analysed; it is written to the working
     * directory like the purity file and is never read back here.
     */
    private static final String FILE_ANALYSED_METHODS = "tmp-runjppa-methods";
    
    /**
     * Each holds an option and its value, which command() passes as two arguments.
     */
    private static final String OPT_JOE_PURITY_FILE = " --joe-purity-file " + FILE_JOE_PURITY_FILE;
    private static final String OPT_ANALYZED_METHODS = " --purity-output-analyzed-methods " + FILE_ANALYSED_METHODS;
    
    /**
     * The large stack and heap settings are passed to the child JVM that runs the purity analysis,
     * not to this process.
     */
    private static final String VM_ARGS = "-Xss16m -Xmx900M -ea";
    
    private JppaOptions jppaOptions;

    /**
     * Simply delegate to {@link #runJppa(List, File, String)}.
     */
    @Override
    public final ParameterClassification run(final AnalysisParameters parameters) {
        // The main class is resolved before running so each subclass can decide what JPPA executes
        // from the same target classes and input directory.
        final String mainClassName = getMainClassName(parameters.targetClasses, parameters.inputDirectory);
        return runJppa(parameters.targetClasses, parameters.inputDirectory, mainClassName);
    }

    /**
     * Returns the main class to run, or some other configuration
     * string.
     * 
     * @param targetClasses the human-configured target classes
     * @param inputDirectory the test input directory, which contains
     * test suite configuration
     * @return the main class, passed to JPPA's main method
     */
    protected abstract String getMainClassName(List<String> targetClasses, File inputDirectory);
    
    private final ParameterClassification runJppa(List<String> targetClasses, File inDir, String name) {
        // Order matters: the external run must finish writing the purity file before
        // readImmutablesFromFile reads it.
        String[] command = command(name, inDir);
        System.out.println("\nRUNNING JPPA with command:" + String.join(" ", command) + "\n");
        Command2.exec(command, true);
        Set<ParamPosition> ims = readImmutablesFromFile();

        // Requires parseArgs to have run first; otherwise jppaOptions is null and this throws a
        // NullPointerException.
        return AlexImmutable.classifyJppa(ims, targetClasses, inDir, abbreviation(),
                jppaOptions.computeMutables);
    }
    
    private static String[] command(String className, File inDir) {
        // Produces "java -cp <cp> <vm args> harpoon.Main.Purity <main> <extra cp>
        // --purity-output-analyzed-methods ... --joe-purity-file ...", one argument per element,
        // so a path with spaces stays one argument.
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", classpath()));
        command.addAll(Arrays.asList(VM_ARGS.split(" ")));
        command.addAll(Arrays.asList("harpoon.Main.Purity", className, getClasspathAppend(inDir)));
        command.addAll(Arrays.asList((OPT_ANALYZED_METHODS + OPT_JOE_PURITY_FILE).trim().split(" ")));
        return command.toArray(new String[0]);
    }

    private static String classpath() {
        // XXX HACK!
        final String pkHome = "../../lib/purity-kit/";
        // Paths are relative, so the purity-kit jars resolve only when the process runs two
        // directories below the project root.
        String pkgCP = pkHome + "purity.jar" + File.pathSeparator
        + pkHome + "suppJars/jutil.jar" + File.pathSeparator
        + pkHome + "suppJars/jpaul.jar";
        // The current JVM classpath comes first, so its classes shadow any duplicates inside the
        // purity-kit jars.
        return System.getProperty("java.class.path") + File.pathSeparator + pkgCP;
    }
    
    @Override
    public final boolean usesParameterGraphs() {
        return false;
    }

    @Override
    public final void parseArgs(String args) {
        jppaOptions = JppaOptions.create(args);
    }
    
    // START utility functions

    protected static String getClasspathAppend(File inDir) {
        try {
            // TODO:HACK!
            String pre = "../../";
            // Each line of classpath-append gets the "../../" prefix, so the entries are relative
            // to the same base as the purity-kit paths.
            List<String> lines = Files.readWhole(new File(inDir, "classpath-append"));
            // The input directory always goes last, for example "../../a.jar:../../b.jar:/abs/in"
            // on Unix.
            return CollectionsExt.join(
                    File.pathSeparator,
                    CollectionsExt.prefix(pre, lines)) + File.pathSeparator + inDir.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException("Error reading classpath file", e);
        }
    }
    
    // END utility functions

    private static Set<ParamPosition> readImmutablesFromFile() {
        // TODO Make this silent!
        // XXX: HACK
        try {
            // Resolved against the working directory rather than inDir, matching where the child
            // JVM was told to write it.
            File immutableFile = new File(FILE_JOE_PURITY_FILE);
            // Lines matching java.* or gnu.* are dropped before parsing, so library parameters
            // never reach the classification.
            List<String> filtered = AlexImmutable.getAppLines(immutableFile);
            String join = CollectionsExt.join(System.getProperty("line.separator"), filtered);
            return PurityFileReader.createFromLines(join).asParamPositionSet();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same precondition as runJppa: parseArgs must be called first.
     */
    protected final boolean computeMutables() {
        return jppaOptions.computeMutables;
    }


}
