// Stand-in for the jpaul library's IntMCell: only the members Calvara calls.
package jpaul.Misc;

/**
 * A mutable cell holding an int, e.g. for a counter updated from an anonymous class.
 */
public class IntMCell {
    public int value;

    public IntMCell(int value) {
        this.value = value;
    }
}
