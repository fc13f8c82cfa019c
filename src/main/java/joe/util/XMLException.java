package joe.util;

/**
 * A document could not be read, written or understood.
 */
public class XMLException extends Exception {

    /**
     * Exception is Serializable, so a fixed version id is declared.
     */
    private static final long serialVersionUID = 1L;

    public XMLException(String message) {
        super(message);
    }
}
