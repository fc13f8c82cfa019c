package joe.util;

/**
 * Renders an object as text, for instance as a node or edge label of a dot graph.
 */
public interface Renderer<T> {

    /**
     * Graphs quotes and escapes the result, so any text may be returned.
     */
    String render(T t);
}
