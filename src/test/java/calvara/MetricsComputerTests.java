/*
 * Checks how MetricsComputer compares two lists of "label verdict" lines, a gold list and a tested
 * one. Each label's pair of verdicts counts as a hit or a miss. From the counts it derives recall
 * and precision, both for finding failures and for finding passing runs, and it also collects the
 * labels behind false positives and false negatives.
 */
package calvara;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import joe.experiments.MetricsComputer;

import junit.framework.TestCase;

public class MetricsComputerTests extends TestCase {

  public void test1() throws Exception {
    List<String> goldSuite =
        Arrays.asList(new String[] { "label1 pass", "label2 pass",
            "label3 fail", "label4 fail" });

    List<String> testedSuite =
        Arrays.asList(new String[] { "label1 pass", "label2 fail", // false
                                                                   // positive
            "label3 fail", "label4 pass" });                       // false
                                                                   // negative

    MetricsComputer.Metrics metrics =
        new MetricsComputer().computeMetricsForLineLists(goldSuite, testedSuite);
    // Each of the four labels falls into a different outcome: both pass, a wrong fail, both fail
    // and a wrong pass. So all four counts are 1 and both label sets are empty.
    assertEquals(new MetricsComputer.Metrics(1, 1, 1, 1, Collections.<String>emptySet(),
        Collections.<String>emptySet()), metrics);

    // Error recall is 1 failure caught out of 2 gold failures, which is 0.5. Error precision is 1
    // correct out of 2 reported failures, also 0.5, and the pass metrics come out the same way.
    assertEquals(0.5, metrics.errorDetectionRecall, 0.01);
    assertEquals(0.5, metrics.errorDetectionPrecision, 0.01);
    assertEquals(0.5, metrics.okRunDetectionRecall, 0.01);
    assertEquals(0.5, metrics.okRunDetectionPrecision, 0.01);
  }

  public void test2() throws Exception {
    List<String> goldSuite =
        Arrays.asList(new String[] { "label1 pass", "label2 pass",
            "label3 fail", "label4 fail" });

    List<String> testedSuite =
        Arrays.asList(new String[] { "label1 pass", "label2 pass",
            "label3 pass",                                          // false
                                                                   // negative
            "label4 pass" });

    MetricsComputer.Metrics metrics =
        new MetricsComputer().computeMetricsForLineLists(goldSuite, testedSuite);

    // Nothing is reported as failing, so error recall is 0 of 2, and with no reported failures the
    // precision is 0.0. Pass recall is 2 of 2 gold passes, which is 1.0, and pass precision is 2
    // correct of 4 reported passes, which is 0.5.
    assertEquals(0.0, metrics.errorDetectionRecall, 0.01);
    assertEquals(0.0, metrics.errorDetectionPrecision, 0.01);
    assertEquals(1.0, metrics.okRunDetectionRecall, 0.01);
    assertEquals(0.5, metrics.okRunDetectionPrecision, 0.01);
  }

  public void test3Tolerance() throws Exception {
    List<String> goldSuite =
        Arrays.asList(new String[] { "label1 pass ", "label2 pass ",
            "label3 fail", "label4 fail " });

    List<String> testedSuite =
        Arrays.asList(new String[] { "label1 pass ", "label2 pass",
            "label3 pass ",                                         // false
                                                                   // negative
            "label4 pass " });

    MetricsComputer.Metrics metrics =
        new MetricsComputer().computeMetricsForLineLists(goldSuite, testedSuite);

    // The same verdicts as test2, with extra trailing spaces on some lines. The figures stay the
    // same, so that whitespace does not change how a line parses.
    assertEquals(0.0, metrics.errorDetectionRecall, 0.01);
    assertEquals(0.0, metrics.errorDetectionPrecision, 0.01);
    assertEquals(1.0, metrics.okRunDetectionRecall, 0.01);
    assertEquals(0.5, metrics.okRunDetectionPrecision, 0.01);
  }

  public void test4Tolerance() throws Exception {
    List<String> goldSuite =
        Arrays.asList(new String[] { "label1 pass", "" });

    List<String> testedSuite =
        Arrays.asList(new String[] { "label1 pass", "" });

    MetricsComputer.Metrics metrics =
        new MetricsComputer().computeMetricsForLineLists(goldSuite, testedSuite);

    // With no failures on either side, the error metrics are 0.0. The empty lines do not count as
    // runs, so the one matching pass gives a pass recall and precision of 1 of 1.
    assertEquals(0.0, metrics.errorDetectionRecall, 0.01);
    assertEquals(0.0, metrics.errorDetectionPrecision, 0.01);
    assertEquals(1.0, metrics.okRunDetectionRecall, 0.01);
    assertEquals(1.0, metrics.okRunDetectionPrecision, 0.01);
  }

  public void testListOutput() throws Exception {
    List<String> goldSuite =
        Arrays.asList(new String[] { "label1 pass", "label2 pass",
            "label3 fail", "label4 fail" });

    List<String> testedSuite =
        Arrays.asList(new String[] { "label1 pass", "label2 fail", // false
                                                                   // positive
            "label3 fail", "label4 pass" });                       // false
                                                                   // negative

    MetricsComputer.Metrics metrics =
        new MetricsComputer().computeMetricsForLineLists(goldSuite, testedSuite);
    
    // The sets hold bare labels without verdicts: label2 is the wrong fail (false positive) and
    // label4 is the wrong pass (false negative).
    assertEquals(new LinkedHashSet<String>(Arrays.asList(new String[] {"label2"})), metrics.getFalsePositives());
    assertEquals(new LinkedHashSet<String>(Arrays.asList(new String[] {"label4"})), metrics.getFalseNegatives());
  }

}
