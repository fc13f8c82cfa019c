package ps1;

/**
 * Test fixture: a vector of terms, named by the event tests' traces.
 */
public class RatTermVec {

    /**
     * Null until a caller assigns an array.
     */
    public RatTerm[] terms;
}
