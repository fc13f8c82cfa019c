package calvara.purity.online;

/**
 * Thrown into the running program when a generated test ran longer than the purity tracker's
 * timeout.
 */
public class TimeOutException extends RuntimeException {

    /**
     * Fixed, so serialized instances stay readable when the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public TimeOutException(String message) {
        super(message);
    }
}
