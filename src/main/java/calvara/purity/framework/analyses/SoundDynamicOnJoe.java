/*
 * Keeps DynamicOnJoe's test generation but runs it with the sound dynamic options.
 */
package calvara.purity.framework.analyses;

import calvara.purity.DynamicAnalysisOptions;

/**
 * Sound version of {@link DynamicOnJoe}.
 */
public class SoundDynamicOnJoe extends DynamicOnJoe {

    @Override
    public String abbreviation() {
        return "SDMDR" + dynamicOnJoeOptions.getOptionsAbbr();
    }

    @Override
    protected String getMessage() {
        return "running Sound Dynamic on generated tests";
    }

    @Override
    public void parseArgs(String args) {
        super.parseArgs(args);
        // Replaces dynamicOptions after the parent's parse, so only the dynamicOnJoeOptions values
        // from args take effect.
        dynamicOptions = DynamicAnalysisOptions.getSoundDynamicOptions();
    }

}
