/*
 * Holds two flags, settable through utilMDE @Option annotations, and turns them into a short
 * abbreviation.
 */
package calvara.purity;

import utilMDE.Option;

public class DynamicOnJoeAnalysisOptions {
	
	@Option("reuse an existing test suite instead of creating a new one.")
	public boolean reuseTests = false;

	@Option("iterate random testing while classifying more unknown.")
	public boolean iterative = true;

	private DynamicOnJoeAnalysisOptions(boolean reuseTests, boolean iterative) {
		this.reuseTests = reuseTests;
		this.iterative = iterative;
	}

	/**
	 * Only iterative == false adds "NOI"; reuseTests never changes the result, so the default
	 * preset gives an empty string.
	 */
	public String getOptionsAbbr() {
		String result = "";
		if (!iterative) {
			result += "NOI";
		}
		return result;
	}

	public static DynamicOnJoeAnalysisOptions getDefaultDynamicOptions() {
		return new DynamicOnJoeAnalysisOptions(false, true);
	}


}
