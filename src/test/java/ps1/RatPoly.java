package ps1;

/**
 * Test fixture: a polynomial, named by the event tests' traces.
 */
public class RatPoly {

    public static RatPoly parse(String s) {
        // Ignores s; every call returns a new, empty RatPoly.
        return new RatPoly();
    }
}
