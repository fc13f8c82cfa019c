/*
 * Binds the jolden "bh" benchmark to the shared joldenTests steps by naming the main class to
 * trace, its argument string, the generated test class and the project name, which fixes the
 * results folder and file prefix; each test method only runs the inherited step.
 */
package calvara.experiments;

import java.io.IOException;

public class TestBH extends joldenTests {

	@Override
	protected String getOriginalClassName() {
		return "BH";
	}

	@Override
	protected String getOriginalClassParameters() {
		return "-b 10 -m";
	}

	@Override
	protected String getTestClassName() {
		return "Testbh";
	}

	@Override
	protected String getProjectName() {
		return "bh";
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
