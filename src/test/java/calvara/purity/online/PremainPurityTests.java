/*
 * Runs the dynamic purity analysis twice on the Sample program and checks what it learns about
 * copy. Both runs fill PremainPurity's static collections, which assertDiscovered reads after each
 * run. The second run uses the sound options and also writes its result files into a temporary
 * directory.
 */
package calvara.purity.online;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import joe.main.utilities.ParameterClassification;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;

import calvara.purity.DynamicAnalysisOptions;

public class PremainPurityTests extends TestCase {

    private static final String CP = System.getProperty("java.class.path"), MAIN = "calvara.sample.Sample";

    private static final MethodOrCtorSignature COPY =
        MethodOrCtorSignature.getMethodDefinition("calvara.sample.Sample.copy(calvara.sample.Sample,calvara.sample.Sample)");

    /**
     * Parameter immutablesWhenDone says whether position 1 of copy is expected among the
     * discovered immutables: the first run expects it and the sound run does not. In both runs
     * copy must be counted as executed exactly once.
     */
    private static void assertDiscovered(boolean immutablesWhenDone) {
        assertTrue(PremainPurity.discoveredMutable.contains(ParamPosition.getParamPosition(new Position(0), COPY)));
        assertTrue(PremainPurity.discoveredMutable.contains(ParamPosition.getParamPosition(Position.globalStatePosition, COPY)));
        assertEquals(immutablesWhenDone, PremainPurity.discoveredImmutable.contains(ParamPosition.getParamPosition(new Position(1), COPY)));
        assertEquals(Integer.valueOf(1), PremainPurity.executedMethods.get(COPY));
    }

    public void testDynamicAnalysis() throws Exception {
        PremainPurity.doDynamicAnalysis(CP, MAIN, "", Collections.<ParamPosition>emptySet(), "");
        assertDiscovered(true);
        File temp = Files.createTempDirectory("dynamic").toFile();
        PremainPurity.doDynamicAnalysis(CP, MAIN, "", new ParameterClassification("in"), Arrays.asList(MAIN),
                DynamicAnalysisOptions.getSoundDynamicOptions(), temp);
        assertDiscovered(false);
        // Each output file is named dynamic plus its extension.
        for (String extension : new String[] { ".pure", ".notpure", ".executionCounts" })
            assertTrue(extension, new File(temp, "dynamic" + extension).isFile());
    }
}
