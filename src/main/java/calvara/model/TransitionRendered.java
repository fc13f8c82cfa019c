package calvara.model;

import joe.util.Renderer;

/**
 * Renders a transition as the signature of its call followed by the values its guard allows
 * for primitive and string arguments.
 */
final class TransitionRendered implements Renderer<Transition> {

    @Override
    public String render(final Transition transition) {
        // No separator is put between the signature and the guard's primitive values.
        return transition.getSignature().asString()
            + transition.getGuard().getPrimitivesAsString();
    }
}
