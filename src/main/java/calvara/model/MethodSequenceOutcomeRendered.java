package calvara.model;

import joe.util.Renderer;

/**
 * Renders a MethodSequenceOutcome as a string.
 *
 *
 */
final class MethodSequenceOutcomeRendered
        implements Renderer<MethodSequenceOutcome> {
    /**
     *
     * Renders the specified MethodSequenceOutcome as a string. The current
     * implementation returns the string representation of the label associated
     * with the outcome.
     *
     * @param outcome
     *            a MethodSequenceOutcome, or outcome, that is rendered as a
     *            string. It cannot be null.
     * @return node label of the outcome.
     */
    @Override
    public String render(final MethodSequenceOutcome outcome) {
        // Nodes in the dot output therefore show either the class name for the root or an ss<n>
        // label.
        return outcome.getLabel().toString();
    }
}
