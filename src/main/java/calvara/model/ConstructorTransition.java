package calvara.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.List;

import joe.statement.constraints.TypeConstraint;
import joe.statements.ConstructorCall;
import joe.statements.Statement;
import joe.util.SerializationHelper;

import calvara.events.CtorExitEvent;
import calvara.parse.Instance;

/**
 * Transition labeled with a constructor invocation.
 * 
 *
 */
public final class ConstructorTransition extends Transition 
implements Serializable {
    /**
     * Changing this value makes previously serialized transitions unreadable.
     */
    private static final long serialVersionUID = 1406688900215001972L;

    /**
     * The constructor represented by this constructor transition.
     */
    private transient Constructor<?> ctor; // not null

    /**
     * Writes an object of this class to an output stream.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        // Must mirror readObject: default fields first, then the constructor through the helper.
        SerializationHelper.serializeConstructor(s, this.ctor);
    }

    /**
     * Reads an object of this class from an input stream.
     */
    private void readObject(ObjectInputStream s) throws IOException,
    ClassNotFoundException {
        s.defaultReadObject();
        this.ctor = SerializationHelper.deserializeConstructor(s);

        // The constructor is transient, so a stream that yields no constructor is rejected instead
        // of producing a transition without one.
        if (this.ctor == null) {
            throw new IllegalArgumentException("Null constructor");
        }
    }

    /**
     * Creates a new constructor transition .
     * 
     * @param event
     *            the constructor exit event this transition represents. It
     *            cannot be null.
     * @param target
     *            the target outcome. It cannot be null.
     */
    public ConstructorTransition(CtorExitEvent event,
            MethodSequenceOutcome source, MethodSequenceOutcome target,
            Instance instance) {
        // The superclass receives the event before this check runs, so a null constructor is
        // detected only after the superclass constructor returns.
        super(event, source, target, instance);
        this.ctor = event.getConstructor();

        if (this.ctor == null) {
            throw new IllegalArgumentException("Null constructor:" + event);
        }
    }

    /**
     * Returns the types of the parameters of the constructor represented by
     * this transition.
     * 
     * @return non-null value
     */
    @Override
    public Class<?>[] getParams() {
        // Parameter types come from the reflective constructor, so they always match the signature
        // of the recorded call.
        return this.ctor.getParameterTypes();
    }

    /**
     * Returns the constructor this method transition represents. This
     * method never returns null.
     *
     * @return non-null valu
     */
    @Override
    public Constructor<?> getMethodOrConstructor() {
        return this.ctor;
    }

    @Override
    public Statement createStatement(List<TypeConstraint> inputConstraints) {
        // The input constraints are handed to the constructor-call transformer unchanged.
        return ConstructorCall.getTransformer(this.getMethodOrConstructor(),
                inputConstraints);
    }

    



}
