/*
 * Points the joldenTests steps at the jolden "treeadd" benchmark through getters for the main
 * class, its argument string, the generated test class and the project name, which also names the
 * results folder; each test defers to the superclass.
 */
package calvara.experiments;

import java.io.IOException;

public class TestTreeAdd extends joldenTests {

	@Override
	protected String getOriginalClassName() {
		return "TreeAdd";
	}

	@Override
	protected String getOriginalClassParameters() {
		return "-l 3 -m";
	}

	@Override
	protected String getTestClassName() {
		return "Testtreeadd";
	}

	@Override
	protected String getProjectName() {
		return "treeadd";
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
