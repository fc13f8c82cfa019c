package calvara.events;

import java.lang.reflect.Constructor;
import java.util.List;

import joe.util.MethodOrCtorSignature;

/**
 * The EXIT line of a constructor call; its receiver is the new object.
 */
public class CtorExitEvent extends MethodOrCtorEvent {

    /**
     * Built only for EXIT lines whose signature is a constructor; the receiver token then names
     * the newly built object.
     */
    CtorExitEvent(String text, List<String> tokens, MethodOrCtorSignature signature) {
        super(text, tokens, signature);
    }

    /**
     * @return the constructor, or null if it cannot be found.
     */
    public Constructor<?> getConstructor() {
        return getMethodOrCtorSignature().getConstructor();
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitCtorExitEvent(this);
    }
}
