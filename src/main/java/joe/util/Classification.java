package joe.util;

/**
 * What the dynamic analysis knows of a parameter position.
 */
public enum Classification {
    UNKNOWN, MAYBE_IMMUTABLE, IMMUTABLE, MUTABLE;

    /**
     * Each test is true for its own constant only; UNKNOWN fails all three.
     */
    public boolean isMutable() {
        return this == MUTABLE;
    }

    public boolean isImmutable() {
        return this == IMMUTABLE;
    }

    public boolean isMaybeImmutable() {
        return this == MAYBE_IMMUTABLE;
    }
}
