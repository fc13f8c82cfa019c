package ps1;

/**
 * Test fixture: a rational number, named by the event tests' traces.
 */
public class RatNum {

    public double approx;

    public static int gcd(int a, int b) {
        // gcd(12, 8) gives gcd(8, 4), then gcd(4, 0), so 4.
        return b == 0 ? a : gcd(b, a % b);
    }
}
