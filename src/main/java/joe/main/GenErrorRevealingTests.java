package joe.main;

/**
 * Settings of random test generation.
 */
public class GenErrorRevealingTests {

    /**
     * Whether the explorer draws statements in proportion to their collection's weights instead of
     * uniformly.
     */
    public static boolean weighted_inputs = false;
}
