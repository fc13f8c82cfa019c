/*
 * Holds three settings for the dynamic purity analysis and compares them by value, so
 * getOptionsAbbr can spot the two preset combinations and otherwise build a letter code from
 * whichever settings are on; the @Option texts make each field settable through utilMDE.
 */
package calvara.purity;

import java.io.Serializable;

import utilMDE.Option;

public class DynamicAnalysisOptions implements Serializable {
	
	private static final long serialVersionUID = 1390824764367069245L;
	
	
	@Option("Use mutable parameters to classify other parameters as mutable.")
	public boolean useMutableParameters;

	@Option("classify as immutable after a given number of calls. use -1 for switching this option off")
	public int numberOfCallsNeededToClassifyAsImmutable;

	@Option("classify as immutable all non-mutable parameters in the end.")
	public boolean classifyImmutablesWhenDone;
	
	/**
	 * Examples: the default preset (true, 10, true) gives "H", the sound preset gives an empty
	 * string, (false, 5, true) gives "AB" and (true, -1, false) gives "C".
	 */
	public String getOptionsAbbr() {
		if (this.equals(this.getDefaultDynamicOptions())) {
			return "H";
		} else if (this.equals(this.getSoundDynamicOptions())) {
			return "";
		} else {
			String result = "";
			if (classifyImmutablesWhenDone) {
				result += "A";
			}
			// Only a positive threshold adds B, so both -1 and 0 leave it out.
			if (numberOfCallsNeededToClassifyAsImmutable > 0) {
				result += "B";
			}
			if (useMutableParameters) {
				result += "C";
			}
			return result;
		}
	}
	
	/**
	 * The sound preset does not spread mutability from mutable parameters, uses -1 to turn off the
	 * call-count threshold, and does not report maybe-immutable positions as pure at the end.
	 */
	public static DynamicAnalysisOptions getSoundDynamicOptions() {
		return new DynamicAnalysisOptions(false, -1, false);
	}
	
	/**
	 * The default preset turns all three on; the tracker classifies a position as immutable once
	 * its method's call count exceeds 10.
	 */
	public static DynamicAnalysisOptions getDefaultDynamicOptions() {
		return new DynamicAnalysisOptions(true, 10, true);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DynamicAnalysisOptions)) {
			return false;
		}
		DynamicAnalysisOptions other = (DynamicAnalysisOptions) obj; 
		return (other.classifyImmutablesWhenDone == this.classifyImmutablesWhenDone) && 
				(other.useMutableParameters == this.useMutableParameters) &&
				(other.numberOfCallsNeededToClassifyAsImmutable == this.numberOfCallsNeededToClassifyAsImmutable);
	}
	
	/**
	 * The hash is a product of one factor per field, and equals uses all three fields, so equal
	 * options hash alike; the default preset gives 3 * 11 * 290 = 9570.
	 */
	@Override
	public int hashCode() {
		return (this.classifyImmutablesWhenDone ? 3 : 5) * (this.useMutableParameters ? 11 : 13)
				* (this.numberOfCallsNeededToClassifyAsImmutable * 29);
	}
	
	public DynamicAnalysisOptions(boolean useMutableParams, int classifyAfterXCalls, boolean classifyAllImmutablesAfterAllCalls) {
		this.useMutableParameters = useMutableParams;
		this.numberOfCallsNeededToClassifyAsImmutable = classifyAfterXCalls;
		this.classifyImmutablesWhenDone = classifyAllImmutablesAfterAllCalls;
	}

}
