package calvara.purity.framework.analyses;

import calvara.purity.framework.ImmutableFile;

/**
 * This category of analyses returns whatever is in the baseline-immutable
 * file.
 * 
 */
public final class BaselineImmutable extends ImmutableFile {
    @Override
    protected String immutableFileName() {
        // Resolved by ImmutableFile, presumably relative to the input directory.
        return "baseline-immutable";
    }

    /**
     * The abbreviation for this analysis is {@code Perfect}.
     */
    @Override
    public String abbreviation() {
        return "Perfect";
    }

    /**
     * Accepts and ignores any arguments.
     */
    @Override
    protected void parseArgs(final String args) {
    }
}
