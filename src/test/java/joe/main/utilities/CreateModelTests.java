/*
 * Builds a model from the RatPoly trace twice: once with the All.pure purity file and once with an
 * empty one. It checks the first model's dot output against a stored file, then compares the state
 * counts of the two runs.
 */
package joe.main.utilities;

import java.io.File;
import java.util.Arrays;

import joe.util.Files;
import joe.util.SerializationHelper;

import junit.framework.TestCase;

import calvara.model.Model;

import tests.Utils;

public class CreateModelTests extends TestCase {

    private static final String RES = "tests/calvara/model/tests/resources/";

    /**
     * Saves the RatPoly example's model, reads it back, and compares its state counts with a
     * second run without purity information, in which RatTerm's constructor adds a RatNum state.
     */
    public void testCreateModelAndCompare() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("createModel").toFile();
        String original = dir + "/example1";
        String second = dir + "/example1Test";
        try {
            CreateModel.createModel(RES + "Example1testTrace.txt", RES + "All.pure",
                    RES + "example1.modelled", original);
            Model model = (Model) SerializationHelper.readSerialized(new File(original + ".joemodel.calvara"));
            Utils.assertEqualIgnoreLineBreaks(new File(RES + "example1Model.txt"), model.toDotSource());

            Files.writeToFile("", dir + "/none.pure");
            CreateModel.createModel(RES + "Example1testTrace.txt", dir + "/none.pure",
                    RES + "example1.modelled", second);
            // Each line of the compare file holds a class and its state counts in the first and
            // second run. Only RatNum differs, 2 against 3: the state that RatTerm's constructor
            // adds when no purity is known.
            CompareStatesCount.compare(original + ".instances.serialized",
                    second + ".instances.serialized", dir + "/example1.compare");
            assertEquals(Arrays.asList("ps1.RatPoly 3 3", "ps1.RatNum 2 3", "ps1.RatTerm 2 2"),
                    Files.readWhole(new File(dir + "/example1.compare")));
        } finally {
            // The temporary directory is removed even when an assertion fails.
            Files.deleteDir(dir);
        }
    }
}
