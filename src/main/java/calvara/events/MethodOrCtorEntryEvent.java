package calvara.events;

import java.util.List;

import joe.util.MethodOrCtorSignature;

/**
 * The ENTER line of a method or constructor call.
 */
public class MethodOrCtorEntryEvent extends MethodOrCtorEvent {

    MethodOrCtorEntryEvent(String text, List<String> tokens, MethodOrCtorSignature signature) {
        super(text, tokens, signature);
    }

    /**
     * @return true if exit has this entry's call id and signature.
     */
    public boolean matches(MethodOrCtorEvent exit) {
        // ObjectHistory.matchEntry applies the same test, call id and signature, to find an exit's
        // entry.
        return exit.getCallId() == getCallId() && exit.getMethodOrCtorSignature().equals(getMethodOrCtorSignature());
    }

    @Override
    public void accept(EventVisitor v) {
        v.visitMethodOrCtorEntryEvent(this);
    }
}
