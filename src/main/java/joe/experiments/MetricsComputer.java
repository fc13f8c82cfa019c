package joe.experiments;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares the verdicts of a tested run with the gold verdicts. Each line reads
 * "&lt;label&gt; &lt;pass|fail&gt;"; blank lines are ignored and lines are matched by label.
 * "fail" is the positive class: a reported error.
 */
public class MetricsComputer {

    /**
     * Counts of the four outcomes, the scores derived from them and the labels of the false
     * positives and false negatives. Equality looks at the four counts only.
     */
    public static class Metrics {

        private final int truePositives;
        private final int falsePositives;
        private final int falseNegatives;
        private final int trueNegatives;
        private final Set<String> falsePositiveLabels;
        private final Set<String> falseNegativeLabels;

        /** Gold fails reported as fail, out of all gold fails. */
        public final double errorDetectionRecall;
        /** Reported fails that are gold fails, out of all reported fails. */
        public final double errorDetectionPrecision;
        /** Gold passes reported as pass, out of all gold passes. */
        public final double okRunDetectionRecall;
        /** Reported passes that are gold passes, out of all reported passes. */
        public final double okRunDetectionPrecision;

        public Metrics(int truePositives, int falsePositives, int falseNegatives,
                int trueNegatives, Set<String> falsePositiveLabels,
                Set<String> falseNegativeLabels) {
            this.truePositives = truePositives;
            this.falsePositives = falsePositives;
            this.falseNegatives = falseNegatives;
            this.trueNegatives = trueNegatives;
            this.falsePositiveLabels = falsePositiveLabels;
            this.falseNegativeLabels = falseNegativeLabels;
            // For example, tp 3 and fn 1 give recall 0.75; tp 3 and fp 2 give precision 0.6.
            this.errorDetectionRecall = ratio(truePositives, truePositives + falseNegatives);
            this.errorDetectionPrecision = ratio(truePositives, truePositives + falsePositives);
            // These are the same formulas with pass as the positive class: tn 4 and fp 1 give 0.8.
            this.okRunDetectionRecall = ratio(trueNegatives, trueNegatives + falsePositives);
            this.okRunDetectionPrecision = ratio(trueNegatives, trueNegatives + falseNegatives);
        }

        /** 0 when the denominator is 0. */
        private static double ratio(int n, int d) {
            // An empty denominator gives 0, never NaN. So a run with no gold fails has an error
            // recall of 0, not 1.
            return d == 0 ? 0.0 : (double) n / d;
        }

        /** Labels with a gold pass that were reported fail. */
        public Set<String> getFalsePositives() {
            return falsePositiveLabels;
        }

        /** Labels with a gold fail that were reported pass. */
        public Set<String> getFalseNegatives() {
            return falseNegativeLabels;
        }

        @Override
        public boolean equals(Object o) {
            // The label sets are ignored, so results with equal counts but different false labels
            // are equal.
            if (!(o instanceof Metrics))
                return false;
            Metrics m = (Metrics) o;
            return truePositives == m.truePositives && falsePositives == m.falsePositives
                    && falseNegatives == m.falseNegatives && trueNegatives == m.trueNegatives;
        }

        @Override
        public int hashCode() {
            // Built only from the four counts, consistent with equals.
            return ((truePositives * 31 + falsePositives) * 31 + falseNegatives) * 31
                    + trueNegatives;
        }
    }

    /**
     * Compares the tested verdicts with the gold ones, label by label.
     *
     * @throws IllegalArgumentException for a malformed line or a tested label with no gold verdict
     */
    public Metrics computeMetricsForLineLists(List<String> gold, List<String> tested) {
        Map<String, Boolean> goldFails = parse(gold);
        int tp = 0, fp = 0, fn = 0, tn = 0;
        // Linked sets keep the labels in tested file order.
        Set<String> fps = new LinkedHashSet<String>();
        Set<String> fns = new LinkedHashSet<String>();
        // Only tested labels are counted. A gold label missing from tested adds to no count.
        for (Map.Entry<String, Boolean> e : parse(tested).entrySet()) {
            String label = e.getKey();
            Boolean goldFail = goldFails.get(label);
            // A tested label with no gold line is an error, not a skipped line.
            if (goldFail == null)
                throw new IllegalArgumentException("No gold verdict for " + label);
            if (e.getValue()) {
                if (goldFail) {
                    tp++;
                } else {
                    fp++;
                    fps.add(label);
                }
            } else {
                if (goldFail) {
                    fn++;
                    fns.add(label);
                } else {
                    tn++;
                }
            }
        }
        return new Metrics(tp, fp, fn, tn, fps, fns);
    }

    /**
     * Maps each label to true for "fail" and false for "pass"; blank lines are skipped.
     */
    private static Map<String, Boolean> parse(List<String> lines) {
        Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty())
                continue;
            // Exactly two whitespace-separated tokens are allowed, so a label cannot contain
            // whitespace.
            String[] parts = trimmed.split("\\s+");
            if (parts.length != 2 || !(parts[1].equals("pass") || parts[1].equals("fail")))
                throw new IllegalArgumentException("Expected \"<label> <pass|fail>\": " + line);
            // For a repeated label, the later line wins.
            result.put(parts[0], parts[1].equals("fail"));
        }
        return result;
    }
}
