/*
 * Runs modeling steps for the eclipsec experiment on one recorded trace: building a state model
 * and its dot graph, serializing the model, listing classes tied to one compiler scope class,
 * generating regression tests and scanning the trace for unmatched entries and exits. All paths
 * are derived from ROOT, and outputs land in the eclipsec results folder. testCreateTests reads
 * the model that testCreateModelAndSerialize writes, so that test must have run first.
 */
package calvara.experiments;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Set;

import joe.main.GenRegressionTests;
import joe.main.utilities.CreateModel;
import joe.main.utilities.CreatePurityFiles;
import joe.main.utilities.FindUnmatchedEntriesAndExitsInTrace;
import joe.util.Files;

import junit.framework.TestCase;

import calvara.model.Model;
import calvara.model.Stats;
import calvara.parse.ExtractClasses;

import tests.Utils;

public class eclipsecTests extends TestCase {
  /**
   * Project-rooted experiments folder; the folder constants below are built on it by
   * concatenation, so each keeps its trailing slash.
   */
  private static final String ROOT = Files.addProjectPath("experiments/");

  private static final String PROJECT_NAME = "eclipsec";

  private static final String PROJECT = ROOT + PROJECT_NAME + "/";

  private static final String RESULTS = ROOT + "results/" + PROJECT_NAME + "/";

  /**
   * Input to every test in this class; none of them produces it.
   */
  private static final String TRACE = RESULTS + PROJECT_NAME + ".trace";
  
  private static final String RESOURCES = ROOT + "resources/";

  public void testCreateEclispeModel() throws IOException {

    Model model = Model.createFromFiles(TRACE, RESULTS + "eclipsec.pure", PROJECT + "eclipsec.modeled");
    Files.writeToFile(model.toDotSource(), RESULTS + "eclipsec.dot");
    // Stats is read through getInstance right after updateStats, so the printed figures follow
    // this model's update.
    model.updateStats();

    System.out.println("Stats for:" + getName() + "\n" + Stats.getInstance());

    Utils.assertEqualIgnoreLineBreaks(new File(RESULTS + "eclipsec.dot"), model.toDotSource());
  }
  
  public void testCreateModelAndSerialize() throws IOException {
    String goal =  RESULTS + "eclipsec"; 
    // The serialized model is written under the goal prefix; testCreateTests expects it at
    // "eclipsec.joemodel.calvara".
    CreateModel.createModel(TRACE, RESULTS + "eclipsec" + ".pure", PROJECT + "eclipsec" + ".modeled", goal);
  }

  /**
   * Without the test prefix JUnit 3 does not run it; call it directly to rebuild the purity files
   * from the trace and the JDK purity resources.
   */
  public void findPureMethods() throws IOException {
    CreatePurityFiles.createPureFile(TRACE, RESOURCES + "jdk.nonPure", RESOURCES + "jdk.pure", RESULTS + "eclipsec");
  }
  
  public void testFindDependencies() throws IOException {
    String goal = RESULTS + "extractClass.txt";
    // Collects the classes in the trace that the named compiler scope class depends on; the set's
    // iteration order fixes the line order written below.
    Set<String> dependentClasses = ExtractClasses.getDependentClasses(Files.getFileReader(TRACE), "org.eclipse.jdt.internal.compiler.lookup.CompilationUnitScope");
    StringWriter sb = new StringWriter();
    for (String className : dependentClasses) {
      sb.append(className + "\n");
    }
    // Overwrites the file on each run and closes it before the assertion reads it back.
    FileWriter f = new FileWriter(goal);
    f.append(sb.getBuffer());
    f.close();
    Utils.assertEqualIgnoreLineBreaks(new File(goal), sb.toString());
  }
  
  public void testCreateTests() throws IOException {
    // The model path must match the output of testCreateModelAndSerialize; the time limit is
    // 10000 ms, given in seconds.
    Files.writeToFile("org.eclipse.jdt.internal.compiler.lookup.CompilationUnitScope\norg.eclipse.jdt.internal.compiler.lookup.ClassScope\n", RESULTS + "eclipsec.testclasses");
    // The two test classes go into a file first because the generator takes them by path;
    // observers come from the .pure file.
    GenRegressionTests.main(new String[] {
    "--testclasses=" + RESULTS + "eclipsec.testclasses",
        "--model=" + RESULTS + "eclipsec" + ".joemodel.calvara", "--observers=" + RESULTS + "eclipsec.pure",
        "--outputdir=" + RESULTS + "eclipsec.regression", "--testtime=10" });
  }
  
  /**
   * Takes only the same trace as the other tests.
   */
  public void testFindUnmatchedEntriesExits() throws IOException {
    FindUnmatchedEntriesAndExitsInTrace.findUnmatchedEntriesExits(TRACE);
  }
}
