/*
 * Points the joldenTests steps at the jolden "health" benchmark through four getters for the main
 * class, its argument string, the generated test class and the project name that prefixes every
 * results file; each test method defers to the superclass.
 */
package calvara.experiments;

import java.io.IOException;

public class TestHealth extends joldenTests {

	@Override
	protected String getOriginalClassName() {
		return "Health";
	}

	@Override
	protected String getOriginalClassParameters() {
		return "-l 2 -t 5 -s 1 -m";
	}

	@Override
	protected String getTestClassName() {
		return "Testhealth";
	}

	@Override
	protected String getProjectName() {
		return "health";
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
