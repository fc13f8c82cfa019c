// Stand-in for the jpaul library's Pair: only the members Calvara calls.
package jpaul.DataStructs;

/**
 * An immutable pair of two values, compared by value.
 */
public class Pair<A, B> {
    public final A left;
    public final B right;

    public Pair(A left, B right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return java.util.Objects.equals(left, p.left) && java.util.Objects.equals(right, p.right);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "<" + left + "," + right + ">";
    }
}
