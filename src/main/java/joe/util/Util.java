package joe.util;

/**
 * Small general helpers.
 */
public final class Util {

    /** The platform line separator. */
    public static final String newLine = System.getProperty("line.separator");

    private Util() {
        // Throwing here makes even reflective instantiation fail.
        throw new IllegalStateException("no instances");
    }

    /**
     * Throws an IllegalStateException when the condition is false.
     */
    public static void assertCond(boolean cond) {
        // Unlike the assert keyword, this check runs whether or not assertions are enabled.
        if (!cond)
            throw new IllegalStateException("assertion failed");
    }

    /**
     * Logical implication: a implies b.
     */
    public static boolean implies(boolean a, boolean b) {
        return !a || b;
    }
}
