// Stand-in for the jpaul library's Action: only the members Calvara calls.
package jpaul.Misc;

/**
 * An action run on a value, e.g. on each vertex of a graph traversal.
 */
public interface Action<T> {
    void action(T t);
}
