/*
 * Points the joldenTests steps at the jolden "tsp" benchmark through four getters for the main
 * class, its argument string, the generated test class and the project name that prefixes results
 * files; each test method defers to the superclass.
 */
package calvara.experiments;

import java.io.IOException;

public class TestTSP extends joldenTests {

	@Override
	protected String getOriginalClassName() {
		return "TSP";
	}

	@Override
	protected String getOriginalClassParameters() {
		return "-c 600 -m";
	}

	@Override
	protected String getTestClassName() {
		return "Testtsp";
	}

	/**
	 * Read by a superclass field initializer before this object's own fields exist, so it must
	 * stay a plain constant.
	 */
	@Override
	protected String getProjectName() {
		return "tsp";
	}

	public void testTraceOrigProgram() {
		super.testTraceOrigProgram();
	}

	public void testTraceJoeTests() {
		super.testTraceJoeTests();
	}

	public void testFindPureMethodsOffline() throws IOException {
		super.testFindPureMethodsOffline();
	}

	public void testFindPureMethodsOnline() throws IOException {
		super.testFindPureMethodsOnline();
	}

	public void testPurityTechnique() {
		super.testPurityTechnique();
	}

}
