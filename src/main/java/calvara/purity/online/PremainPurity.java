package calvara.purity.online;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import joe.main.utilities.ParameterClassification;
import joe.util.Command;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;

import jpaul.Misc.Function;

import calvara.purity.AbstractPurityTracker;
import calvara.purity.DynamicAnalysisOptions;
import calvara.purity.PurityFileReader;
import calvara.purity.PurityInfoEditor;

/**
 * The Java agent that observes a program run, and the dynamic purity analysis that runs a program
 * under it. The program runs in a child JVM whose agent option names a file with the settings:
 * either a trace file to write, or the options, known pure and impure positions and output prefix
 * of the online purity tracker.
 */
public final class PremainPurity {

    /**
     * Setting of the agent: the trace file to write.
     */
    public static final String TRACE = "trace";

    /**
     * Setting keys shared by observe, which writes the map, and premain, which reads it. Both
     * sides must use the same strings.
     */
    private static final String MAIN = "main", OPTIONS = "options", KNOWN_IMPURE = "knownImpure",
            KNOWN_PURE = "knownPure", OUTPUT = "output";

    /**
     * Turns true when the main method of the observed program starts; events before are ignored by
     * the purity tracker.
     */
    public static volatile boolean classLoadingFinished = false;

    /**
     * Results of the last dynamic analysis.
     */
    public static Set<ParamPosition> discoveredMutable;
    public static Set<ParamPosition> discoveredImmutable;
    public static Map<MethodOrCtorSignature, Integer> executedMethods;

    private PremainPurity() {
    }

    /**
     * Agent entry: agentArgs is the settings file written by {@link #observe}.
     */
    @SuppressWarnings("unchecked")
    public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
        // The settings map comes back by Java serialization, so every value that observe puts into
        // it has to be serializable.
        Map<String, Object> settings;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(agentArgs))) {
            settings = (Map<String, Object>) in.readObject();
        }
        ITraceHandler handler;
        // A TRACE entry selects the text trace. Without one, the tracker settings are read, and
        // the known pure path may be null (see the first doDynamicAnalysis).
        if (settings.containsKey(TRACE)) {
            handler = new TraceWriter();
            handler.setOutputFileName((String) settings.get(TRACE));
        } else {
            AbstractPurityTracker.options = (DynamicAnalysisOptions) settings.get(OPTIONS);
            OnlinePurityTracker.setKnownImpureMethodPath((String) settings.get(KNOWN_IMPURE));
            OnlinePurityTracker.setKnownPureMethodPath((String) settings.get(KNOWN_PURE));
            // The heap takes its object ids from PurityRuntime, so the tracker and the runtime
            // share one numbering.
            handler = new OnlinePurityTracker(new OnLineHeap(new Function<Object, Integer>() {
                public Integer f(Object o) {
                    return PurityRuntime.id(o);
                }
            }));
            handler.setOutputFileName((String) settings.get(OUTPUT));
        }
        // The handler is set before the transformer is added. Instrumented code that runs at once
        // would otherwise call into a null handler.
        PurityRuntime.start(handler);
        instrumentation.addTransformer(new Instrumenter((String) settings.get(MAIN)));
    }

    /**
     * Runs mainClass with the space-separated args on classpath in a child JVM under this agent
     * with the given settings, in the current working directory, and waits for it to end.
     */
    public static void observe(String classpath, String mainClass, String args, Map<String, Object> settings) {
        try {
            // This adds the main class to the caller's map as well, since premain needs it for the
            // Instrumenter.
            settings.put(MAIN, mainClass);
            File settingsFile = File.createTempFile("calvara-agent", ".settings");
            // Deleted only when this JVM exits, which is after the child has read it, because
            // Command.exec waits for the child.
            settingsFile.deleteOnExit();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settingsFile))) {
                out.writeObject(settings);
            }
            List<String> command = new ArrayList<String>();
            // The child runs on the same Java installation as this program.
            command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            // The part after '=' reaches premain as agentArgs.
            command.add("-javaagent:" + agentJar() + "=" + settingsFile.getPath());
            command.add("-cp");
            command.add(classpath);
            command.add(mainClass);
            // Args are split on runs of spaces with no quoting, so no argument can hold a space.
            // For example, " a  b " gives a and b, and "" gives none.
            for (String arg : args.trim().split(" +"))
                if (!arg.isEmpty())
                    command.add(arg);
            // A nonzero status is only reported. analyse still goes on to read the result files.
            int status = Command.exec(command.toArray(new String[0]));
            if (status != 0)
                System.err.println(mainClass + " ended with status " + status);
        } catch (IOException e) {
            throw new IllegalStateException("Could not run " + mainClass, e);
        }
    }

    /**
     * A jar whose manifest names this agent and has this program's class path (where its classes
     * and libraries are, a directory under Maven or the packaged jar), so that the observed program
     * sees them too.
     */
    private static String agentJar() throws IOException {
        // The jar holds nothing but this manifest: Premain-Class for the agent, Class-Path for the
        // classes.
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Premain-Class", PremainPurity.class.getName());
        StringBuilder classPath = new StringBuilder();
        String own;
        try {
            // Where this class was loaded from. It is listed first, so the agent is found even if
            // it is not on java.class.path.
            own = new File(PremainPurity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        // Empty entries, such as from a trailing separator, are skipped. Each entry becomes an
        // absolute file URL, which percent-encodes spaces. That matters because Class-Path
        // separates its entries by spaces.
        for (String entry : (own + File.pathSeparator + System.getProperty("java.class.path")).split(File.pathSeparator))
            if (!entry.isEmpty())
                classPath.append(new File(entry).getAbsoluteFile().toURI().toURL()).append(' ');
        attributes.putValue("Class-Path", classPath.toString().trim());
        File jar = File.createTempFile("calvara-agent", ".jar");
        jar.deleteOnExit();
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar.getPath();
    }

    /**
     * Dynamic analysis of a run of mainClass with the default known pure positions and the given
     * known mutable ones. Every application class is observed, so the class list is not needed.
     */
    public static void doDynamicAnalysis(String classpath, String mainClass, String args,
            Set<ParamPosition> knownMutable, String classListPath) throws IOException {
        File temp = java.nio.file.Files.createTempDirectory("calvara-dynamic").toFile();
        String knownImpure = new File(temp, "known.notpure").getPath();
        new PurityInfoEditor(knownMutable).writeToFile(knownImpure);
        // No known pure file is passed; the known pure setting is null.
        analyse(classpath, mainClass, args, knownImpure, null, AbstractPurityTracker.options, temp);
    }

    /**
     * Dynamic analysis of a run of mainClass that starts from the positions classified in
     * inClassification, keeping its files in tempDirectory. The discovered sets hold every
     * position the run classified, target classes or not.
     */
    public static void doDynamicAnalysis(String classpath, String mainClass, String args,
            ParameterClassification inClassification, List<String> targetClasses, DynamicAnalysisOptions options,
            File tempDirectory) {
        try {
            tempDirectory.mkdirs();
            String knownImpure = new File(tempDirectory, "known.notpure").getPath();
            String knownPure = new File(tempDirectory, "known.pure").getPath();
            new PurityInfoEditor(inClassification.getMutable()).writeToFile(knownImpure);
            new PurityInfoEditor(inClassification.getImmutable()).writeToFile(knownPure);
            analyse(classpath, mainClass, args, knownImpure, knownPure, options, tempDirectory);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the program under the online purity tracker and reads its result files (prefix
     * "dynamic" in the directory) into the discovered sets and executed methods.
     */
    @SuppressWarnings("unchecked")
    private static void analyse(String classpath, String mainClass, String args, String knownImpure,
            String knownPure, DynamicAnalysisOptions options, File directory) throws IOException {
        // The tracker writes its result files as this prefix plus the extensions read below.
        String prefix = new File(directory, "dynamic").getPath();
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(OPTIONS, options);
        settings.put(KNOWN_IMPURE, knownImpure);
        settings.put(KNOWN_PURE, knownPure);
        settings.put(OUTPUT, prefix);
        observe(classpath, mainClass, args, settings);
        // reading the results looks up methods of the run's classes, which this program may not see
        List<URL> urls = new ArrayList<URL>();
        for (String entry : classpath.split(File.pathSeparator))
            if (!entry.isEmpty())
                urls.add(new File(entry).toURI().toURL());
        // Restored in finally, so a failed read leaves this thread's context loader as it was.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), previous));
        // The counts file is opened first. If the run left no results, the IOException is thrown
        // before any of the three result fields changes.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(prefix
                + OnlinePurityTracker.DYNAMIC_RESULT_COUNTS_EXTENSION))) {
            // Each analysis replaces the results of the one before.
            discoveredMutable = PurityFileReader.createFromFile(prefix
                    + OnlinePurityTracker.DYNAMIC_RESULT_NOTPURE_EXTENSION).asParamPositionSet();
            discoveredImmutable = PurityFileReader.createFromFile(prefix
                    + OnlinePurityTracker.DYNAMIC_RESULT_PURE_EXTENSION).asParamPositionSet();
            executedMethods = (Map<MethodOrCtorSignature, Integer>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
