package calvara.sample;

/**
 * Program run under the agent by the tracing and dynamic purity tests.
 */
public class Sample {
    static int count;
    int[] slots = new int[2];

    /**
     * Modifies its first argument and the global state, only reads its second.
     */
    static void copy(Sample to, Sample from) {
        // Stores from's default 0, which the trace test expects as the value 0:int.
        to.slots[0] = from.slots[1];
        // The static write is the global-state effect; from 0 it writes 1.
        count++;
    }

    public static void main(String[] args) {
        copy(new Sample(), new Sample());
    }
}
