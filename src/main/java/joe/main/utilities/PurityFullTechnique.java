package joe.main.utilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import joe.Globals;
import joe.util.Files;
import joe.util.ParamPosition;
import joe.util.XMLDocumentWriter;
import joe.util.XMLException;

import org.w3c.dom.Element;

import calvara.purity.framework.AnalysisNode;
import calvara.purity.framework.BuildParameterGraphs;

import utilMDE.Option;
import utilMDE.Options;

/**
 * Runs the combined parameter-mutability technique on one program, outside the pipeline. Its
 * phases are the framework's analyses, joined as one chain of {@link AnalysisNode}s: seeding
 * (ISA) and propagation (PROP), or their result read from the seeding files; then the dynamic
 * analysis of the program's run (DMD) and of generated random tests (DMDR); then, unless only
 * dynamic phases may follow, one more propagation.
 * <p>
 * Each phase's classification is saved in the framework's layout under the directory
 * <code>&lt;out&gt;-technique</code>, whose <code>input</code> subdirectory is the phases' input
 * directory. The final classification is copied to <code>&lt;out&gt;.mutable</code>,
 * <code>.immutable</code> and <code>.unknown</code>. It is compared with the JPPA result
 * (LoadJPPAH) and with the reference immutables (Perfect) in the directories
 * <code>&lt;out&gt;-vs-LoadJPPAH</code> and <code>&lt;out&gt;-vs-Perfect</code>.
 */
public final class PurityFullTechnique {

    @Option("JPPA's immutable parameters (purity file)")
    public static String alexImmutablePath = null;

    @Option("The methods JPPA analysed, one signature per line")
    public static String alexMethodsPath = null;

    @Option("Reference immutable parameters (purity file)")
    public static String allImmutablePath = null;

    @Option("Prefix of the output files")
    public static String out = null;

    @Option("The target classes, one per line")
    public static String classListPath = null;

    @Option("Print each phase's counts")
    public static boolean verbose = false;

    @Option("Propagate after seeding")
    public static boolean seedingProp = true;

    @Option("Run the dynamic analysis of classToExecute")
    public static boolean dynamicPhase = false;

    @Option("Run the dynamic analysis on generated random tests")
    public static boolean dynamicJoePhase = false;

    @Option("Run no static phase after the dynamic ones")
    public static boolean onlyDynamicPhase = false;

    @Option("Propagate once more after the dynamic phases")
    public static boolean additionalProp = false;

    @Option("Main class of the dynamic phase")
    public static String classToExecute = "";

    @Option("Arguments of classToExecute")
    public static String param = "";

    @Option("Class path of the program, relative to the working directory")
    public static String additionalClassPath = "";

    @Option("Read seeding (and propagation) from the seeding files instead of computing it")
    public static boolean usePrecalculaedSeedingProp = false;

    @Option("Immutable parameters after seeding")
    public static String seedingImmutablePath = null;

    @Option("Mutable parameters after seeding")
    public static String seedingMutablePath = null;

    @Option("Immutable parameters after seeding and propagation")
    public static String seedingPropImmutablePath = null;

    @Option("Mutable parameters after seeding and propagation")
    public static String seedingPropMutablePath = null;

    public static void main(String[] args) {
        Options options = new Options(new Object[] { PurityFullTechnique.class });
        try {
            String[] strings = options.parse(args);
            if (strings.length != 0) {
                throw new Options.ArgException("remaining unknown options " + Arrays.toString(strings));
            }
        } catch (Options.ArgException e) {
            options.print_usage("Unknown options to the purity technique: " + e.getMessage());
            throw new IllegalStateException("Unknown options");
        }
        // the options that the usage lists without brackets are required
        for (String required : new String[] { classListPath, out, alexImmutablePath, alexMethodsPath,
                allImmutablePath, seedingImmutablePath, seedingMutablePath, seedingPropImmutablePath,
                seedingPropMutablePath }) {
            if (required == null) {
                options.print_usage(PurityFullTechnique.class.getName());
                System.exit(1);
            }
        }
        try {
            run();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (XMLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Comes first, so that the graph building and every phase later in this method see the
     * extended class path.
     */
    private static void run() throws IOException, XMLException {
        addToClassPath();
        List<String> targets = Files.readWhole(new File(classListPath));
        File outDir = new File(out + "-technique");
        File inDir = new File(outDir, "input");
        File tempDir = new File(outDir, "temp");
        // A fresh start, so that no phase reads counts or classifications of an earlier run.
        Files.deleteDir(outDir);
        inDir.mkdirs();
        tempDir.mkdirs();
        // The files that the analyses read from their input directory.
        copy(new File(classListPath), new File(inDir, "target-classes"));
        // When no dynamic class or parameters are given, these files are written empty.
        Files.writeToFile(classToExecute, new File(inDir, "dynamic-class"));
        Files.writeToFile(param, new File(inDir, "dynamic-param"));
        copy(new File(alexImmutablePath), new File(inDir, "alex-immutable"));
        copy(new File(alexMethodsPath), new File(inDir, "alex-methods"));
        copy(new File(allImmutablePath), new File(inDir, "baseline-immutable"));

        // The phases form one chain, each starting from its parent's result; the JPPA result and
        // the reference are roots of their own.
        AnalysisNode seeding = root("IntraMethod");
        // Without seedingProp, last is the seeding node itself, and the seeding-plus-propagation
        // files are neither read nor written.
        AnalysisNode last = seedingProp ? seeding.addChild("Propagation", false, "") : seeding;
        List<AnalysisNode> phases = new ArrayList<AnalysisNode>();
        // With precomputed results, neither seeding nor propagation runs. Their result is saved
        // under last, so the dynamic phases still start from it.
        if (usePrecalculaedSeedingProp) {
            readClassification(last, outDir, targets);
        } else {
            phases.add(seeding);
            if (last != seeding)
                phases.add(last);
        }
        // Marks the end of the static part, whose result goes to the seeding-plus-propagation
        // files.
        AnalysisNode lastStatic = last;
        if (dynamicPhase)
            phases.add(last = last.addChild("Dynamic", false, ""));
        if (dynamicJoePhase)
            phases.add(last = last.addChild("DynamicOnJoe", false, ""));
        // onlyDynamicPhase suppresses this last propagation even when additionalProp is set.
        if (additionalProp && !onlyDynamicPhase)
            phases.add(last = last.addChild("Propagation", false, ""));
        AnalysisNode jppa = root("AlexImmutable");
        AnalysisNode reference = root("BaselineImmutable");
        // These two roots run after the chain. Only their results are read, for the comparisons
        // below.
        phases.add(jppa);
        phases.add(reference);

        // The parameter graphs are built once, before any phase runs, and only if some phase,
        // including the two roots, uses them.
        for (AnalysisNode n : phases) {
            if (n.getAnalysis().usesParameterGraphs()) {
                BuildParameterGraphs.main(new String[] { "--inputDirectory=" + inDir });
                break;
            }
        }
        // Every phase gets the same JDK sets.
        Set<ParamPosition> jdkMutables = Globals.jdkMutables();
        Set<ParamPosition> jdkImmutables = Globals.jdkImmutables();
        for (AnalysisNode n : phases) {
            n.execute(targets, jdkMutables, jdkImmutables, outDir, inDir, tempDir);
            if (verbose)
                System.out.println("Phase " + n.readClassificationFromDirectory(outDir));
        }

        // In precomputed mode the seeding files are inputs, so they are left untouched.
        if (!usePrecalculaedSeedingProp) {
            writeClassification(seeding, outDir, seedingMutablePath, seedingImmutablePath);
            if (lastStatic != seeding)
                writeClassification(lastStatic, outDir, seedingPropMutablePath, seedingPropImmutablePath);
        }
        for (String kind : new String[] { "mutable", "immutable", "unknown" }) {
            // With no dynamic or extra phase, last is lastStatic, so the outputs are the static
            // result.
            copy(new File(last.getClassificationDirectory(outDir), kind), new File(out + "." + kind));
        }
        ParameterClassification result = last.readClassificationFromDirectory(outDir);
        for (AnalysisNode other : new AnalysisNode[] { jppa, reference }) {
            File dir = new File(out + "-vs-" + other.getAbbreviation());
            dir.mkdirs();
            result.writeComparisonToDirectory(other.readClassificationFromDirectory(outDir), dir, true);
        }
    }

    /**
     * Makes the program's classes reachable from this JVM's reflection, from Soot and from the
     * JVMs that the dynamic phases start, which all use <code>java.class.path</code>.
     */
    private static void addToClassPath() throws IOException {
        // An empty class path adds nothing, and java.class.path stays unchanged.
        if (additionalClassPath.isEmpty())
            return;
        List<URL> urls = new ArrayList<URL>();
        for (String entry : additionalClassPath.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The new loader's parent is the previous context loader, so classes it already reached
        // still resolve.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]),
                Thread.currentThread().getContextClassLoader()));
        // Relative entries are resolved by File against the working directory for the loader, but
        // they are appended to java.class.path as given.
        System.setProperty("java.class.path",
                System.getProperty("java.class.path") + File.pathSeparator + additionalClassPath);
    }

    /**
     * An analysis element holding only its class attribute, for example "IntraMethod". The node
     * has no parent.
     */
    private static AnalysisNode root(String analysisClass) throws XMLException {
        Element e = XMLDocumentWriter.newDocument().createElement("analysis");
        e.setAttribute("class", analysisClass);
        return AnalysisNode.createFromElement(e);
    }

    /**
     * Saves the classification of the seeding files as the node's result, so that the next phase
     * starts from it.
     */
    private static void readClassification(AnalysisNode node, File outDir, List<String> targets)
            throws IOException {
        File dir = node.getClassificationDirectory(outDir);
        dir.mkdirs();
        // With seedingProp the node is the propagation child, so the seeding-plus-propagation pair
        // is its result. Otherwise it is the seeding node, and the seeding pair is used.
        copy(new File(seedingProp ? seedingPropMutablePath : seedingMutablePath), new File(dir, "mutable"));
        copy(new File(seedingProp ? seedingPropImmutablePath : seedingImmutablePath), new File(dir, "immutable"));
        // An empty unknown file completes the three kinds of the layout.
        Files.writeToFile("", new File(dir, "unknown"));
        ParameterClassification pc = node.readClassificationFromDirectory(outDir);
        pc.ensureAllAreClassified(targets);
        node.saveClassificationToDirectory(outDir, pc);
        if (verbose)
            System.out.println("Read " + pc);
    }

    private static void writeClassification(AnalysisNode node, File outDir, String mutablePath,
            String immutablePath) throws IOException {
        copy(new File(node.getClassificationDirectory(outDir), "mutable"), new File(mutablePath));
        copy(new File(node.getClassificationDirectory(outDir), "immutable"), new File(immutablePath));
    }

    private static void copy(File from, File to) throws IOException {
        // getAbsoluteFile is needed because a bare file name has a null parent. REPLACE_EXISTING
        // lets reruns overwrite earlier outputs.
        to.getAbsoluteFile().getParentFile().mkdirs();
        java.nio.file.Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
