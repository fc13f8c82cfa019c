/*
 * JUnit 3 tests that drive the tool's utilities on the tinySQL experiment inputs. They build a
 * model from the trace, purity file and modeled-class list, then write and compare its dot graph,
 * serialize it, derive purity files, scan the trace for unmatched entries and exits, generate
 * regression tests and compare instance counts. Every path is built from the constants below, and
 * files under RESULTS serve both as inputs and as outputs.
 */
package calvara.experiments;

import java.io.File;
import java.io.IOException;

import joe.main.GenRegressionTests;
import joe.main.utilities.CompareStatesCount;
import joe.main.utilities.CreateModel;
import joe.main.utilities.CreatePurityFiles;
import joe.main.utilities.FindUnmatchedEntriesAndExitsInTrace;
import joe.util.Files;

import junit.framework.TestCase;

import calvara.model.Model;
import calvara.model.Stats;

import tests.Utils;

public class tinySQLTests extends TestCase {

    /**
     * PROJECT holds the per-project input lists, while RESULTS holds the trace and everything the
     * tests write.
     */
    private static final String ROOT = Files.addProjectPath("experiments/");
    private static final String PROJECT_NAME = "tinySQL";
    private static final String PROJECT = ROOT + PROJECT_NAME+"/";
    private static final String RESULTS = ROOT + "results/" + PROJECT_NAME+"/";

    private static final String TRACE = RESULTS + PROJECT_NAME + ".trace";

    private static final String RESOURCES = ROOT + "resources/";

    public void testCreateModel() throws IOException {
        Model model = Model.createFromFiles(
                TRACE,
                RESULTS + "tinySQL.pure",
                PROJECT + "tinySQL.modeled");


        // The dot file is written first, so the assertion below compares it with a second
        // rendering of the same model, ignoring line breaks.
        String goal = RESULTS + "tinySQL.dot";
        Files.writeToFile(model.toDotSource(), goal);

        // Stats is read through a shared singleton, so updateStats runs before the print below.
        model.updateStats();

        System.out.println("Stats for:" + getName() + "\n" + Stats.getInstance());

        Utils.assertEqualIgnoreLineBreaks(
                new File(goal),
                model.toDotSource());
    }

    public void testCreateModelAndSerialize() throws IOException {
        String goal = RESULTS + "tinySQL";
        CreateModel.createModel(
                TRACE,
                RESULTS + "tinySQL.pure",
                PROJECT + "tinySQL.modeled",
                goal);
        System.out.println("Stats for:" + getName() + "\n" + Stats.getInstance());
    }


    /**
     * Without the test prefix, the JUnit 3 runner does not pick this method up, so it runs only
     * when called explicitly.
     */
    public void findPureMethods() throws IOException {
        CreatePurityFiles.createPureFile(TRACE,
                RESOURCES + "jdk.nonPure",
                RESOURCES + "jdk.pure",
                RESULTS + "tinySQL");
    }

    public void testFindUnmatchedEntriesExits() throws IOException {
        FindUnmatchedEntriesAndExitsInTrace.findUnmatchedEntriesExits(
                TRACE);
    }

    public void testCreateTests() throws IOException {
        GenRegressionTests.main(
                new String[]{
                        "--testclasses=" + PROJECT + "query.classes",
                        "--testtime=30",
                        "--model=" + RESULTS + "tinySQL.joemodel.calvara",
                        "--seedclasses=" + PROJECT +
                                "all_classes.txt",
                        "--observers=" + RESULTS + "tinySQL.observers",
                        "--regressionclass=" + RESULTS + "tinySQL.regression",
                        "--outputdir=" + RESULTS + "/ModelTest/",
                        "--regressionclass=tinySQLTest"});

    }

    /**
     * Compares the serialized instance file from the traced run with the one from the generated
     * tests, writing the result to tinySQL.compare.
     */
    public void testCompareCounts(){
        CompareStatesCount.compare(RESULTS+"tinySQL.instances.serialized",
                RESULTS+"tinySQLTest.instances.serialized",
                RESULTS+"tinySQL.compare");
    }

}
