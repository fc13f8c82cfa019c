package calvara.purity.callgraph;

import java.util.LinkedHashSet;
import java.util.Set;

import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;

/**
 * Stores a pair of a {@link ParamPosition} (indicating a method and position),
 * and an integer which is the heap depth for the position.
 */
public final class DepthParamPosition {

	private final ParamPosition pp;

	private final int depth;

	public DepthParamPosition(ParamPosition pp, int depth) {
		this.pp = pp;
		this.depth = depth;
	}

	public DepthParamPosition(Position pos, MethodOrCtorSignature mocs,
			int depth) {
		this(ParamPosition.getParamPosition(pos, mocs), depth);
	}

	public int getDepth() {
		return depth;
	}

	public ParamPosition getParamPosition() {
		return pp;
	}

	public Position getPosition() {
		return getParamPosition().getPosition();
	}

	public MethodOrCtorSignature getSignature() {
		return getParamPosition().getSignature();
	}

	/**
	 * Return a new {@link DepthParamPosition}, which is identical to this one
	 * but with depth increased by <code>delta</code>.
	 * 
	 * The returned value can be less than the current value if
	 * <code>delta</code> is negative, but it is never smaller than 0.
	 */
	public DepthParamPosition increaseDepth(int delta) {
		// Clamping at 0 means shifts do not cancel. Depth 0 with delta -1 gives 0, and then delta
		// +1 gives 1, not 0.
		int newDepth = getDepth() + delta;
		if (newDepth < 0) {
			newDepth = 0;
		}
		return new DepthParamPosition(getParamPosition(), newDepth);
	}

	/**
	 * Return a set of <code>DepthParamPosition</code>s, for each
	 * <code>DepthParamPosition</code> in 'in', but with depth increased by
	 * <code>delta</code>.
	 */
	public static Set<DepthParamPosition> increaseDepths(
			Set<DepthParamPosition> in, int delta) {
		// Clamping can merge distinct inputs. For example, P<0> and P<1> with delta -1 both become
		// P<0>, so out may be smaller than in. Input order is kept.
		Set<DepthParamPosition> out = new LinkedHashSet<DepthParamPosition>();
		for (DepthParamPosition dpp : in) {
			out.add(dpp.increaseDepth(delta));
		}
		return out;
	}

	// From Object

	@Override
	public String toString() {
		return getParamPosition().toString() + "<" + getDepth() + ">";
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DepthParamPosition)) {
			return false;
		}
		DepthParamPosition dpp = (DepthParamPosition) obj;
		return (this.getParamPosition().equals(dpp.getParamPosition()) && this
				.getDepth() == dpp.getDepth());
	}

	@Override
	public int hashCode() {
		// Equality covers both position and depth, so the same ParamPosition at depths 1 and 2
		// gives two distinct set members.
		return 103 * getParamPosition().hashCode() + 113 * getDepth();
	}
}
