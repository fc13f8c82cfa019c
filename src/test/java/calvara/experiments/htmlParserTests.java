/*
 * Runs the htmlparser experiment from one trace: building and printing a model as a dot graph,
 * serializing it, generating model-based regression tests and comparing two serialized
 * instance-count files. Every path is a constant here, so the test that writes a file and the one
 * that reads it agree on its name. testCreateTests needs the serialized model, and
 * testCompareCounts needs both instance files to exist.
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

public class htmlParserTests extends TestCase {
  private static final String ROOT = Files.addProjectPath("experiments/");

  private static final String PROJECT_NAME = "htmlparser";

  private static final String PROJECT = ROOT + PROJECT_NAME + "/";

  private static final String RESULTS = ROOT + "results/" + PROJECT_NAME + "/";

  private static final String TRACE = RESULTS + PROJECT_NAME + ".trace";

  private static final String RESOURCES = ROOT + "resources/";

  /**
   * JDK impure and known-pure lists, used only as inputs when creating the purity file.
   */
  private static final String IMPURE_METHODS = RESOURCES + "jdk.nonPure";

  private static final String PURE_KNOWN_METHODS = RESOURCES + "jdk.pure";

  private static final String PURE_METHODS = RESULTS + PROJECT_NAME + ".pure";

  /**
   * A separate file from PURE_METHODS; only testCreateTests reads it, as the observers.
   */
  private static final String OBSERVERS = RESULTS + PROJECT_NAME + ".observers";

  private static final String WHAT_TO_MODEL = PROJECT + PROJECT_NAME + ".modeled";

  private static final String MODELFILE = RESULTS + PROJECT_NAME + ".joemodel";

  /**
   * Passed unchanged as the omitmethods argument.
   */
  private static final String OMIT_METHODS = "main|toString";

  /**
   * The same .modeled list says both what to model and which classes to test.
   */
  private static final String CLASSES_TO_TEST = WHAT_TO_MODEL;

  /**
   * Seed classes come from this list, a separate file from the modeled list.
   */
  private static final String ALL_CLASSES = PROJECT + PROJECT_NAME + "_all_classes.txt";

  public void testCreateHtmlParserModel() throws IOException {

    Model model = Model.createFromFiles(TRACE, PURE_METHODS, WHAT_TO_MODEL);
    // The dot file sits beside the model, named MODELFILE plus ".dot".
    String goal = MODELFILE + ".dot";
    Files.writeToFile(model.toDotSource(), goal);
    model.updateStats();

    System.out.println("Stats for:" + getName() + "\n" + Stats.getInstance());

    // Compares the stored dot file with a fresh rendering of the same model, ignoring line breaks.
    Utils.assertEqualIgnoreLineBreaks(new File(goal), model.toDotSource());
  }

  public void testCreateHtmlParserModelAndSerialize() throws IOException {
    // Writes under the RESULTS + "htmlparser" prefix, which is MODELFILE without ".joemodel"; the
    // stats print here comes without a call to updateStats.
    CreateModel.createModel(TRACE, PURE_METHODS, WHAT_TO_MODEL, RESULTS + PROJECT_NAME);
    System.out.println("Stats for:" + getName() + "\n" + Stats.getInstance());
  }

  /**
   * Lacks the test prefix, so JUnit 3 skips it; run it directly to rebuild the purity file.
   */
  public void findPureMethods() throws IOException {
    CreatePurityFiles.createPureFile(TRACE, IMPURE_METHODS, PURE_KNOWN_METHODS, RESULTS + PROJECT_NAME);
  }

  public void testFindUnmatchedEntriesExits() throws IOException {
    FindUnmatchedEntriesAndExitsInTrace.findUnmatchedEntriesExits(TRACE);
  }

  /**
   * The model path adds ".calvara" to MODELFILE, which must match what
   * testCreateHtmlParserModelAndSerialize produced.
   */
  public void testCreateTests() throws IOException {
    // Seeding gets seedtime 5 and testing testtime 10; the generated class is named
    // htmlparserTest.
    String args[] = new String[] { "--seedtime=5", "--testtime=10",
        "--omitmethods=" + OMIT_METHODS,
        "--model=" + MODELFILE + ".calvara",
        "--observers=" + OBSERVERS,
        "--seedclasses=" + ALL_CLASSES,
        "--testclasses=" + CLASSES_TO_TEST,
        "--outputdir=" + RESULTS + "/ModelTest/", "--regressionclass=htmlparserTest" };
    GenRegressionTests.main(args);
  }

  /**
   * Compares htmlparser.instances.serialized with htmlparserTest.instances.serialized, whose name
   * matches the regressionclass given in testCreateTests, and writes htmlparser.compare.
   */
  public void testCompareCounts() {
    CompareStatesCount.compare(RESULTS + PROJECT_NAME + ".instances.serialized", RESULTS + PROJECT_NAME
        + "Test.instances.serialized", RESULTS + PROJECT_NAME + ".compare");
  }

}
