package calvara.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import joe.util.MethodOrCtorSignature;

import calvara.parse.Instance;

/**
 * An ENTER or EXIT line: receiver (or static), signature, one instance per parameter, an optional
 * =value and the call id in brackets.
 */
public abstract class MethodOrCtorEvent extends Event {

    private final MethodOrCtorSignature signature;
    private final Instance receiver;
    private final List<Instance> parameters;
    private final Instance returnValue;
    private final int callId;

    protected MethodOrCtorEvent(String text, List<String> tokens, MethodOrCtorSignature signature) {
        super(text);
        this.signature = signature;
        String receiverText = tokens.get(1);
        // A static call has no receiver; #0:uninit, the object under construction, takes the
        // declaring class as its type.
        this.receiver = receiverText.equals("static") ? null : Instance.getInstance(receiverText,
                receiverText.endsWith(":uninit") ? signature.getDeclaredClass() : null);
        int n = signature.getNumParameter();
        List<Instance> params = new ArrayList<Instance>(n);
        for (int i = 0; i < n; i++) {
            // Parameters start at token 3, after the keyword, the receiver and the signature.
            String arg = tokens.get(3 + i);
            // A null argument takes the parameter's declared class as its type.
            params.add(Instance.getInstance(arg, arg.equals("null") ? signature.findParamClasses()[i] : null));
        }
        this.parameters = Collections.unmodifiableList(params);
        int last = tokens.size() - 1;
        // A token between the parameters and the call id is the =value. With 2 parameters and 7
        // tokens, token 5 is =value and token 6 is [id].
        if (last > 3 + n) {
            // substring(1) drops the leading "=".
            String value = tokens.get(last - 1).substring(1);
            Class<?> declared = null;
            if (value.equals("null"))
                declared = signature.isConstructor() ? signature.getDeclaredClass() : signature.getMethod().getReturnType();
            this.returnValue = Instance.getInstance(value, declared);
        } else {
            this.returnValue = null;
        }
        // The call id is always the last token.
        this.callId = bracketed(tokens.get(last));
    }

    public MethodOrCtorSignature getMethodOrCtorSignature() {
        return signature;
    }

    /**
     * @return the receiver; null for a static call.
     */
    public Instance getReceiver() {
        return receiver;
    }

    public List<Instance> getParameters() {
        return parameters;
    }

    /**
     * @return the =value of the line; null when the line has none.
     */
    public Instance getReturnValue() {
        return returnValue;
    }

    /**
     * The number that pairs an entry with its exit.
     */
    public int getCallId() {
        return callId;
    }
}
