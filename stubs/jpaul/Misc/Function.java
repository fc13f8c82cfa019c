// Stand-in for the jpaul library's Function: only the members Calvara calls.
package jpaul.Misc;

/**
 * A function from A to B.
 */
public interface Function<A, B> {
    B f(A a);
}
