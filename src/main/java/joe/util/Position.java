package joe.util;

import java.io.Serializable;

/**
 * A parameter position of a method or constructor: a zero-based parameter index, the receiver,
 * the return value or the global state.
 */
public final class Position implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Negative codes keep every index from 0 up free for real parameters.
     */
    private static final int RECEIVER = -1;
    private static final int GLOBAL_STATE = -2;
    private static final int RETURN_VALUE = -3;

    public static final Position receiverPosition = new Position(RECEIVER);
    public static final Position globalStatePosition = new Position(GLOBAL_STATE);
    public static final Position returnValuePosition = new Position(RETURN_VALUE);

    private final int index;

    /**
     * The position of the zero-based formal parameter index.
     */
    public Position(int index) {
        // The index is not checked: new Position(-1) equals receiverPosition.
        this.index = index;
    }

    /**
     * Negative for the receiver, global state and return value.
     */
    public int getIndex() {
        return index;
    }

    public boolean isReceiver() {
        return index == RECEIVER;
    }

    public boolean isReturnValue() {
        return index == RETURN_VALUE;
    }

    /**
     * The text of this position in purity and classification files: RC, GS, RV or the index.
     */
    public String asString() {
        switch (index) {
        case RECEIVER: return "RC";
        case GLOBAL_STATE: return "GS";
        case RETURN_VALUE: return "RV";
        // Parameter 0 is written as "0".
        default: return String.valueOf(index);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Position && ((Position) o).index == index;
    }

    @Override
    public int hashCode() {
        // Equal indices give equal hashes, matching equals.
        return index;
    }

    @Override
    public String toString() {
        return asString();
    }
}
