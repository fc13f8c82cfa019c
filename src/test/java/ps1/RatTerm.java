package ps1;

/**
 * Test fixture: a term of a polynomial, named by the event tests' traces.
 */
public class RatTerm {

    public final RatNum coeff;

    public RatTerm(RatNum coeff) {
        // No null check; the term shares the given RatNum object.
        this.coeff = coeff;
    }
}
