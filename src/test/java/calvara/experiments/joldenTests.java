/*
 * Shared pipeline for the jolden purity experiments: a subclass names the benchmark, and each test
 * runs one step on that benchmark's files. The two trace tests run the original program or the
 * generated test class under tracing into one trace file; the offline purity test reads that
 * trace, the online test runs the test class under dynamic analysis, and testPurityTechnique
 * drives the whole technique from an option list. Inputs come from the purity_olden folder and the
 * jolden library; outputs go to a per-project results folder.
 */
package calvara.experiments;

import java.io.File;
import java.io.IOException;

import joe.Globals;
import joe.main.utilities.CreatePurityFiles;
import joe.main.utilities.PurityFullTechnique;
import joe.util.Files;

import junit.framework.TestCase;

import calvara.purity.PurityFileReader;
import calvara.purity.online.PremainPurity;
import calvara.trace.Trace;

public abstract class joldenTests extends TestCase {

	private final String JOLDEN = "experiments/purity_olden/";

	/**
	 * Calls the abstract getter during field initialization, before subclass fields are set, so
	 * each override must return a constant, as the five shown subclasses do.
	 */
	private final String PROJECT_NAME = getProjectName();

	/**
	 * Relative to the working directory; the instance initializer after it creates the folder, and
	 * since JUnit 3 builds one instance per test method, every test makes sure it exists.
	 */
	private final String RESULTS = "experiments/purityExperiments/results/" + PROJECT_NAME + "/";

	{ new File(RESULTS).mkdirs(); }

	/**
	 * Written by both trace tests and read by the offline purity test.
	 */
	private final String TRACE = RESULTS + PROJECT_NAME + ".trace";

	private final String ORIG = "lib/purity-kit/jolden/" + PROJECT_NAME;

	/**
	 * Both entries are project-rooted, and the string ends with a separator.
	 */
	private final String CLASSPATH = Files.addProjectPath(ORIG) + File.pathSeparatorChar + Files.addProjectPath(RESULTS)
			+ File.pathSeparatorChar;

	/**
	 * Unlike CLASSPATH, the benchmark library folder stays relative here.
	 */
	private final String ONLINE_CLASSPATH = ORIG + File.pathSeparatorChar + Files.addProjectPath(RESULTS)
			+ File.pathSeparatorChar;

	private final String ALEX_IMMUTABLE = JOLDEN + PROJECT_NAME + ".alex.immutable";

	/**
	 * Shared by the online analysis and testPurityTechnique.
	 */
	private final String CLASS_LIST = JOLDEN + PROJECT_NAME + ".classes";

	private final String IMMUTABLE = JOLDEN + PROJECT_NAME + ".immutable";

	private final String METHODS_LIST = JOLDEN + PROJECT_NAME + ".methods";

	/**
	 * These four seeding file paths all sit in the results folder and are handed only to the
	 * technique.
	 */
	private final String SeedingImmutable = RESULTS + PROJECT_NAME + ".Seeding.immutable";

	private final String SeedingMutable = RESULTS + PROJECT_NAME + ".Seeding.mutable";

	private final String SeedingPropImmutable = RESULTS + PROJECT_NAME + ".SeedingProp.immutable";

	private final String SeedingPropMutable = RESULTS + PROJECT_NAME + ".SeedingProp.mutable";

	/**
	 * Runs the benchmark's main class with its argument string on CLASSPATH, recording into TRACE.
	 */
	public void testTraceOrigProgram() {
		Trace.trace(TRACE, getOriginalClassName(),
				getOriginalClassParameters(),
				CLASSPATH);
	}

	protected abstract String getProjectName();

	protected abstract String getOriginalClassParameters();

	protected abstract String getOriginalClassName();

	protected abstract String getTestClassName();

	/**
	 * Traces the generated test class with no arguments into the same TRACE file as the original
	 * program.
	 */
	public void testTraceJoeTests() {
		Trace.trace(TRACE, getTestClassName(),
				"",
				CLASSPATH);
	}

	/**
	 * Needs a trace from one of the trace tests; uses the Globals JDK mutable and immutable lists
	 * and writes under the RESULTS + project prefix.
	 */
	public void testFindPureMethodsOffline() throws IOException {
		CreatePurityFiles.createPureFile(TRACE, Globals.JDK_MUTABLE,
				Globals.JDK_IMMUTABLE, RESULTS + PROJECT_NAME);
	}

	public void testFindPureMethodsOnline() throws IOException {
		// The JDK mutable list is turned into a set of parameter positions before the dynamic run
		// on ONLINE_CLASSPATH.
		PremainPurity.doDynamicAnalysis(ONLINE_CLASSPATH, getTestClassName(), "", PurityFileReader.createFromFile(Globals.JDK_MUTABLE)
				.asParamPositionSet(), CLASS_LIST);
	}

	public void testPurityTechnique() {
		// Runs only the dynamic phase, Joe phase included, with seeding propagation on, additional
		// propagation off and precalculated seeding propagation off.
		String args[] = new String[] { "--alexImmutablePath=" + ALEX_IMMUTABLE, "--out=" + RESULTS + PROJECT_NAME,
				"--classListPath=" + CLASS_LIST, "--verbose=true",

				"--seedingProp=true",

				"--dynamicPhase=true", "--onlyDynamicPhase=true", "--dynamicJoePhase=true", "--additionalProp=false",

				"--classToExecute=" + getOriginalClassName(), "--param=" + getOriginalClassParameters(),

				"--additionalClassPath=" + ORIG, "--alexMethodsPath=" + METHODS_LIST, "--allImmutablePath=" + IMMUTABLE,

				"--usePrecalculaedSeedingProp=false",

				"--seedingImmutablePath=" + SeedingImmutable,

				"--seedingMutablePath=" + SeedingMutable,

				"--seedingPropImmutablePath=" + SeedingPropImmutable, "--seedingPropMutablePath=" + SeedingPropMutable, };
		// Passes every setting as command-line style options to the technique's entry point.
		PurityFullTechnique.main(args);
	}

}
