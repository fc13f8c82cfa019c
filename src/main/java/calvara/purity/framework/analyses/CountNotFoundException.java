package calvara.purity.framework.analyses;

/**
 * Might be thrown by the {@linkplain DynamicCompletion} analysis when no execution counts are found
 * for the previous {@linkplain Dynamic} analysis.
 *
 */
public class CountNotFoundException extends Exception {
    /**
     * Fixed serial version for Exception serialisation.
     */
    private static final long serialVersionUID = 1L;

    public CountNotFoundException() {
        super();
    }

    public CountNotFoundException(String message) {
        super(message);
    }

    /**
     * The message defaults to cause.toString(), following Throwable.
     */
    public CountNotFoundException(Throwable cause) {
        super(cause);
    }

    /**
     * DynamicCompletion.getCounts passes the counts directory as the message, which may be null.
     */
    public CountNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
