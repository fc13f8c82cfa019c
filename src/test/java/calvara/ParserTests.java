package calvara;

import calvara.model.WhatToModel;
import calvara.model.tests.ModelTests;

/**
 * Shared fixture: the trace of a run of {@link C} and what to model of it.
 */
public class ParserTests {

    /**
     * Shares trace1 with ModelTests, so a change there changes this fixture too.
     */
    public static String trace = ModelTests.trace1;

    public static WhatToModel whatToModel = WhatToModel.defaultOption();
}
