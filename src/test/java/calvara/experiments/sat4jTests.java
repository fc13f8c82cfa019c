/*
 * Runs the joldenTests purity steps for the sat4j solver as a concrete class, with its settings in
 * its own getters. It traces the solver's main class on one CNF input, or the generated test
 * class, into one trace file, finds pure methods offline from that trace or online by dynamic
 * analysis, and runs the full technique. Its technique options differ from the jolden ones: the
 * dynamic phase is not exclusive, the Joe phase is off and precalculated seeding propagation is
 * on.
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

public class sat4jTests extends TestCase {

	/**
	 * Folder of the sat4j inputs.
	 */
	private final String SAT4J = "experiments/sat4j/";

	/**
	 * Calls getProjectName during field initialization; a subclass override would run before that
	 * subclass's own fields are set.
	 */
	private final String PROJECT_NAME = getProjectName();

	/**
	 * Relative results folder, created by the instance initializer below for each test instance.
	 */
	private final String RESULTS = "experiments/purityExperiments/results/" + PROJECT_NAME + "/";

	{ new File(RESULTS).mkdirs(); }

	/**
	 * Shared by both trace tests and read by the offline purity test.
	 */
	private final String TRACE = RESULTS + PROJECT_NAME + ".trace";

	private final String ORIG = "experiments/sat4j/sat4j-1.5_01.jar";

	/**
	 * The jar is named in full here, in ONLINE_CLASSPATH and in the technique options; only this
	 * copy is project-rooted.
	 */
	private final String CLASSPATH = Files.addProjectPath("experiments/sat4j/sat4j-1.5_01.jar") + File.pathSeparatorChar
			+ Files.addProjectPath(RESULTS) + File.pathSeparatorChar;

	private final String ONLINE_CLASSPATH = "experiments/sat4j/sat4j-1.5_01.jar" + File.pathSeparatorChar
			+ Files.addProjectPath(RESULTS) + File.pathSeparatorChar;

	private final String ALEX_IMMUTABLE = SAT4J + PROJECT_NAME + ".alex.immutable";

	private final String CLASS_LIST = SAT4J + PROJECT_NAME + ".classes";

	private final String IMMUTABLE = SAT4J + PROJECT_NAME + ".immutable";

	private final String METHODS_LIST = SAT4J + PROJECT_NAME + ".methods";

	private final String SeedingImmutable = RESULTS + PROJECT_NAME + ".Seeding.immutable";

	private final String SeedingMutable = RESULTS + PROJECT_NAME + ".Seeding.mutable";

	private final String SeedingPropImmutable = RESULTS + PROJECT_NAME + ".SeedingProp.immutable";

	private final String SeedingPropMutable = RESULTS + PROJECT_NAME + ".SeedingProp.mutable";

	/**
	 * Runs org.sat4j.Lanceur with its argument string on CLASSPATH, recording into TRACE.
	 */
	public void testTraceOrigProgram() {
		Trace.trace(TRACE, getOriginalClassName(), getOriginalClassParameters(), CLASSPATH);
	}

	protected String getProjectName() {
		return "sat4j";
	}

	protected String getOriginalClassParameters() {
		// A single string with the first argument followed by a CNF file path relative to the
		// working directory.
		return "MiniLearning experiments/sat4j/aim-100-1_6-no-1.cnf";
	}

	protected String getOriginalClassName() {
		return "org.sat4j.Lanceur";
	}

	protected String getTestClassName() {
		return "Testsat4j";
	}

	/**
	 * Traces the generated test class with no arguments into the same TRACE file.
	 */
	public void testTraceJoeTests() {
		Trace.trace(TRACE, getTestClassName(),
				"",
				CLASSPATH);
	}

	/**
	 * Needs TRACE from a trace test; writes under the RESULTS + "sat4j" prefix.
	 */
	public void testFindPureMethodsOffline() throws IOException {
		CreatePurityFiles.createPureFile(TRACE, Globals.JDK_MUTABLE, Globals.JDK_IMMUTABLE, RESULTS + PROJECT_NAME);
	}

	public void testFindPureMethodsOnline() throws IOException {
		// Turns the JDK mutable list into parameter positions and analyses Testsat4j with the
		// class list.
		PremainPurity.doDynamicAnalysis(ONLINE_CLASSPATH, getTestClassName(), "", PurityFileReader.createFromFile(Globals.JDK_MUTABLE)
				.asParamPositionSet(), CLASS_LIST);
	}

	public void testPurityTechnique() {
		// Keeps the full technique beyond the dynamic phase, skips the Joe phase and turns on
		// precalculated seeding propagation, unlike joldenTests.
		String args[] = new String[] { "--alexImmutablePath=" + ALEX_IMMUTABLE, "--out=" + RESULTS + PROJECT_NAME,
				"--classListPath=" + CLASS_LIST, "--verbose=true",

				"--seedingProp=true",

				"--dynamicPhase=true", "--onlyDynamicPhase=false", "--dynamicJoePhase=false", "--additionalProp=false",

				"--classToExecute=" + getOriginalClassName(), "--param=" + getOriginalClassParameters(),

				"--additionalClassPath=experiments/sat4j/sat4j-1.5_01.jar", "--alexMethodsPath=" + METHODS_LIST,
				"--allImmutablePath=" + IMMUTABLE,

				"--usePrecalculaedSeedingProp=true",

				"--seedingImmutablePath=" + SeedingImmutable,

				"--seedingMutablePath=" + SeedingMutable,

				"--seedingPropImmutablePath=" + SeedingPropImmutable, "--seedingPropMutablePath=" + SeedingPropMutable, };
		// Hands the option list to the technique's entry point.
		PurityFullTechnique.main(args);
	}

}
