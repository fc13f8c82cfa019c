/*
 * Builds a class-model transition labeled with one method, taken from the exit event of a call.
 * The method field is transient, so it is written and read through SerializationHelper after
 * default serialization. It then supplies the parameter types and the statement built from input
 * constraints.
 */
package calvara.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import joe.statement.constraints.TypeConstraint;
import joe.statements.MethodCall;
import joe.statements.Statement;
import joe.util.SerializationHelper;

import calvara.events.MethodExitEvent;
import calvara.parse.Instance;

/**
 * Transition labeled with a method invocation.
 */
public final class MethodTransition extends Transition {

    private static final long serialVersionUID = 1L;

    /**
     * The method represented by this transition.
     */
    private transient Method method; // not null

    /**
     * Default fields go first so that readObject restores them in the same order before it reads
     * the method.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        SerializationHelper.serializeMethod(s, this.method);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        this.method = SerializationHelper.deserializeMethod(s);
        // A stream whose method cannot be restored fails here, so getParams and createStatement
        // never see a null method.
        if (this.method == null) {
            throw new IllegalArgumentException("Null method");
        }
    }

    /**
     * Creates a new method transition for the exit event of a call.
     */
    public MethodTransition(MethodExitEvent event, MethodSequenceOutcome source,
            MethodSequenceOutcome target, Instance instance) {
        super(event, source, target, instance);
        // The method comes from the exit event's signature, and a null result is rejected at once
        // so that no transition holds a null method.
        this.method = event.getMethodOrCtorSignature().getMethod();
        if (this.method == null) {
            throw new IllegalArgumentException("Null method:" + event);
        }
    }

    @Override
    public Class<?>[] getParams() {
        return this.method.getParameterTypes();
    }

    @Override
    public Method getMethodOrConstructor() {
        return this.method;
    }

    @Override
    public Statement createStatement(List<TypeConstraint> inputConstraints) {
        return MethodCall.getTransformer(this.method, inputConstraints);
    }
}
