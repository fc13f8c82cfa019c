package calvara.events;

import java.util.List;

import joe.util.MethodOrCtorSignature;

/**
 * The EXIT line of a method call, static or not.
 */
public class MethodExitEvent extends MethodOrCtorEvent {

    /**
     * Built for EXIT lines whose signature is not a constructor. A static method's exit has no
     * receiver.
     */
    MethodExitEvent(String text, List<String> tokens, MethodOrCtorSignature signature) {
        super(text, tokens, signature);
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitMethodExitEvent(this);
    }
}
