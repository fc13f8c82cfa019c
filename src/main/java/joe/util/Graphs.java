package joe.util;

import jpaul.DataStructs.Pair;
import jpaul.Graphs.DiGraph;
import jpaul.Graphs.LabeledDiGraph;

/**
 * Writes graphs as dot source. Vertices come in the depth-first pre-order of
 * {@link DiGraph#vertices()}, each followed by its outgoing edges in navigator order, so equal
 * graphs give equal text.
 */
public final class Graphs {

    private Graphs() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Dot source of a labelled graph: vertices named by vertexRenderer, edges labelled by
     * labelRenderer. The graph's navigator must be a
     * {@link LabeledDiGraph.LabeledForwardNavigator}.
     */
    public static <V, L> String toDotGraph(LabeledDiGraph<V, L> graph, Renderer<V> vertexRenderer,
            Renderer<L> labelRenderer, String graphName) {
        // Throws ClassCastException here if the graph's navigator is of another kind.
        @SuppressWarnings("unchecked")
        LabeledDiGraph.LabeledForwardNavigator<V, L> nav =
            (LabeledDiGraph.LabeledForwardNavigator<V, L>) graph.getForwardNavigator();
        StringBuilder b = new StringBuilder("digraph " + quote(graphName) + " {" + Util.newLine);
        for (V v : graph.vertices()) {
            // Vertices that render to the same text become one dot node, with their edges merged.
            String name = quote(vertexRenderer.render(v));
            // Each vertex is declared on its own line so vertices without edges still appear.
            b.append("  ").append(name).append(";").append(Util.newLine);
            for (Pair<V, L> edge : nav.lnext(v)) {
                b.append("  ").append(name).append(" -> ").append(quote(vertexRenderer.render(edge.left)))
                    .append(" [label=").append(quote(labelRenderer.render(edge.right))).append("];")
                    .append(Util.newLine);
            }
        }
        return b.append("}").append(Util.newLine).toString();
    }

    /**
     * Dot source of a graph: vertices named by their toString, one edge per successor.
     */
    public static <V> String defaultDotGraphString(DiGraph<V> graph) {
        StringBuilder b = new StringBuilder("digraph {" + Util.newLine);
        for (V v : graph.vertices()) {
            String name = quote(String.valueOf(v));
            b.append("  ").append(name).append(";").append(Util.newLine);
            // The navigator is fetched again for every vertex.
            for (V w : graph.getForwardNavigator().next(v)) {
                b.append("  ").append(name).append(" -> ").append(quote(String.valueOf(w))).append(";")
                    .append(Util.newLine);
            }
        }
        return b.append("}").append(Util.newLine).toString();
    }

    /**
     * A dot identifier in double quotes, with backslashes, quotes and line breaks escaped.
     */
    private static String quote(String s) {
        // Backslashes are escaped first; done later they would double the escapes added for
        // quotes. Example: a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
            + "\"";
    }
}
