/*
 * Interns one classification per pair of signature and position: getParamPosition hands out a
 * shared instance, and the classify methods overwrite its state, which starts as UNKNOWN and holds
 * whichever classification was set last. Equality and hashing use only the pair, so a changing
 * classification never moves an instance within the interning map.
 */
package joe.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A position of a method or constructor, with the classification the purity trackers give it.
 * Positions are interned, so every caller of {@link #getParamPosition} sees the same state.
 */
public final class ParamPosition {

    private static final Map<ParamPosition, ParamPosition> positions = new ConcurrentHashMap<ParamPosition, ParamPosition>();

    private final MethodOrCtorSignature signature;
    private final Position position;
    /**
     * Volatile so that a classification set by one thread is seen by other threads reading the
     * same shared instance.
     */
    private volatile Classification classification = Classification.UNKNOWN;

    private ParamPosition(Position position, MethodOrCtorSignature signature) {
        this.position = position;
        this.signature = signature;
    }

    public static ParamPosition getParamPosition(Position position, MethodOrCtorSignature signature) {
        // A fresh candidate is built on each call; putIfAbsent keeps the first instance stored for
        // an equal pair, so a later call with equal arguments gets that first instance and the
        // candidate is dropped.
        ParamPosition key = new ParamPosition(position, signature);
        ParamPosition known = positions.putIfAbsent(key, key);
        return known == null ? key : known;
    }

    public MethodOrCtorSignature getSignature() {
        return signature;
    }

    public Position getPosition() {
        return position;
    }

    public Classification getClassification() {
        return classification;
    }

    public boolean isUnknown() {
        return classification == Classification.UNKNOWN;
    }

    public boolean mayBeImmutable() {
        return classification.isMaybeImmutable();
    }

    public void classifyAsMutable() {
        classification = Classification.MUTABLE;
    }

    public void classifyAsNonTriviallyImmutable() {
        classification = Classification.IMMUTABLE;
    }

    public void classifyAsMayBeImmutable() {
        classification = Classification.MAYBE_IMMUTABLE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParamPosition))
            return false;
        ParamPosition other = (ParamPosition) o;
        return signature.equals(other.signature) && position.equals(other.position);
    }

    @Override
    public int hashCode() {
        return 31 * signature.hashCode() + position.hashCode();
    }

    /**
     * The text of a classification file line: the signature, a space and the position.
     */
    @Override
    public String toString() {
        return signature.asString() + " " + position.asString();
    }
}
