package calvara.purity.framework.analyses;

import calvara.purity.DynamicAnalysisOptions;

/**
 * A {@link Dynamic} analysis that runs with the sound dynamic options.
 */
public class SoundDynamic extends Dynamic {

    @Override
    public String abbreviation() {
        return "SDMD"; // sound dynamic
    }

    @Override
    protected String getMessage() {
        return "running sound dynamic analysis";
    }

    @Override
    public void parseArgs(String args) {
        // Arguments are ignored; the sound dynamic options are always used.
        dynamicOptions = DynamicAnalysisOptions.getSoundDynamicOptions();
    }
}
