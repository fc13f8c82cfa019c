// Stand-in for the jpaul library's ActionPredicate: only the members Calvara calls.
package jpaul.Misc;

/**
 * An action run on a value that also answers a yes/no question, e.g. whether a graph traversal
 * should go on below a vertex.
 */
public interface ActionPredicate<T> {
    boolean actionPredicate(T t);
}
