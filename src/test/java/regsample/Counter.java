package regsample;

/**
 * Sample for GenRegressionTestsTests: a counter whose value its regression tests observe.
 */
public class Counter {

    /** Added to what getCount returns; a test sets it to change the observed value. */
    public static int shift;

    private int count;

    public Counter(int start) {
        count = start;
    }

    public void add(int n) {
        count += n;
    }

    public int getCount() {
        // shift is static, so it changes every counter's value. Start 2, add(3), shift 1 gives 6.
        return count + shift;
    }
}
