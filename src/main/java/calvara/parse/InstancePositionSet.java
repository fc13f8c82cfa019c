package calvara.parse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import joe.util.MethodOrCtorSignature;
import joe.util.Position;

/**
 * A changeable set of the positions of one method or constructor: the receiver (RC), the return
 * value (RV), the global state (GS) and parameter indices.
 */
public final class InstancePositionSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean receiver;
    private boolean returnValue;
    private boolean globalState;
    /**
     * Sorted so that getPositions lists parameter indices in ascending order.
     */
    private final SortedSet<Integer> params = new TreeSet<Integer>();

    public InstancePositionSet(boolean receiver, boolean returnValue, Set<Integer> params, boolean globalState) {
        this.receiver = receiver;
        this.returnValue = returnValue;
        this.globalState = globalState;
        // The given set is copied; later changes to it do not reach this one.
        this.params.addAll(params);
    }

    /**
     * A set holding a copy of the given positions.
     */
    public InstancePositionSet(Collection<Position> positions) {
        // Repeated positions count once.
        for (Position p : positions)
            add(p);
    }

    public void add(Position p) {
        // Receiver and return value are tested first. Anything that is neither of them nor the
        // global state is taken as a parameter index.
        if (p.isReceiver())
            receiver = true;
        else if (p.isReturnValue())
            returnValue = true;
        else if (p.equals(Position.globalStatePosition))
            globalState = true;
        else
            params.add(p.getIndex());
    }

    /**
     * @return a new set, the union of this one and other.
     */
    public InstancePositionSet getMerged(InstancePositionSet other) {
        // Neither this set nor other is changed.
        InstancePositionSet result = new InstancePositionSet(getPositions());
        for (Position p : other.getPositions())
            result.add(p);
        return result;
    }

    /**
     * @return true if every position of other is in this set.
     */
    public boolean contains(InstancePositionSet other) {
        // Compares freshly built position lists, so it depends on Position.equals.
        return getPositions().containsAll(other.getPositions());
    }

    public boolean contains(Position p) {
        return getPositions().contains(p);
    }

    public boolean contains(int paramIndex) {
        return params.contains(paramIndex);
    }

    public void remove(int paramIndex) {
        // params is a set, so this removes the index value, not an element at a place.
        params.remove(paramIndex);
    }

    public void remove(Position p) {
        if (p.isReceiver())
            receiver = false;
        else if (p.isReturnValue())
            returnValue = false;
        else if (p.equals(Position.globalStatePosition))
            globalState = false;
        else
            params.remove(p.getIndex());
    }

    public boolean isEmpty() {
        return !receiver && !returnValue && !globalState && params.isEmpty();
    }

    /**
     * @return the positions: parameter indices in ascending order, then RC, RV and GS.
     */
    public List<Position> getPositions() {
        // Example: params {2, 0} with receiver and global state give [param 0, param 2, receiver,
        // global state].
        List<Position> result = new ArrayList<Position>();
        for (int i : params)
            result.add(new Position(i));
        if (receiver)
            result.add(Position.receiverPosition);
        if (returnValue)
            result.add(Position.returnValuePosition);
        if (globalState)
            result.add(Position.globalStatePosition);
        return result;
    }

    public boolean isOnlyReturnValue() {
        return returnValue && !receiver && !globalState && params.isEmpty();
    }

    /**
     * @return the positions as a purity file lists them, separated by single spaces.
     */
    public String asFileFormat() {
        StringBuilder result = new StringBuilder();
        // No leading or trailing space; an empty set gives an empty string.
        for (Position p : getPositions())
            result.append(result.length() == 0 ? "" : " ").append(p.asString());
        return result.toString();
    }

    public boolean containsReceiver() {
        return receiver;
    }

    public boolean containsReturnValue() {
        return returnValue;
    }

    public boolean containsGlobalState() {
        return globalState;
    }

    public Collection<Integer> getParams() {
        // A read-only view: later changes to this set show through it.
        return Collections.unmodifiableSet(params);
    }

    /**
     * @return true if every parameter index of sig is in this set.
     */
    public boolean containsAllParameters(MethodOrCtorSignature sig) {
        // True for a signature without parameters, whatever the set holds.
        for (int i = 0; i < sig.getNumParameter(); i++)
            if (!params.contains(i))
                return false;
        return true;
    }

    @Override
    public String toString() {
        return asFileFormat();
    }
}
