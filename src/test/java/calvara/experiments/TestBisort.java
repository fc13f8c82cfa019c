/*
 * Binds the jolden "bisort" benchmark to the joldenTests steps by naming its main class "BiSort",
 * its argument string, the generated test class and the project name that prefixes every results
 * file; each test simply runs the inherited step.
 */
package calvara.experiments;

import java.io.IOException;

public class TestBisort extends joldenTests {

	@Override
	protected String getOriginalClassName() {
		return "BiSort";
	}

	@Override
	protected String getOriginalClassParameters() {
		return "-s 250 -m";
	}

	@Override
	protected String getTestClassName() {
		return "Testbisort";
	}

	@Override
	protected String getProjectName() {
		return "bisort";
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
