package calvara.model;

import java.io.Serializable;
import java.lang.reflect.Member;
import java.util.List;

import joe.statement.constraints.TypeConstraint;
import joe.statements.Statement;
import joe.util.MethodOrCtorSignature;

import calvara.events.MethodOrCtorEvent;
import calvara.parse.Instance;
import calvara.parse.InstancePositionSet;

/**
 * Edge of a class model: a completed call in which the modelled instance took part, leading
 * from the outcome the instance was in when the call started to the outcome after it. The
 * transition keeps the call's signature, the positions the instance held in it and the guard
 * built from the call's arguments. Transitions compare by identity.
 */
public abstract class Transition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MethodSequenceOutcome source;

    private final MethodSequenceOutcome target;

    private final MethodOrCtorSignature signature;

    /**
     * Where the modelled instance occurs in the call (receiver, return value, parameters).
     */
    private final InstancePositionSet instancePositionSet;

    private final Guard guard;

    /**
     * Creates the transition for the exit event of a call. The transition is not added to the
     * outcomes. Subclass fields are not set yet when the guard is built here.
     */
    public Transition(MethodOrCtorEvent event, MethodSequenceOutcome source,
            MethodSequenceOutcome target, Instance instance) {
        // Checked before any field is set, so no transition exists without both outcomes; the
        // event goes into the message so the failing call can be found.
        if (source == null || target == null)
            throw new IllegalArgumentException("A transition needs a source and a target: " + event);
        this.source = source;
        this.target = target;
        this.signature = event.getMethodOrCtorSignature();
        this.instancePositionSet = ObjectHistory.getPositions(instance, event);
        // Built last: the guard is handed this transition while it is still being constructed, and
        // by now source, target, signature and positions are set.
        this.guard = new Guard(instance, this, event);
    }

    public MethodSequenceOutcome getSource() {
        return source;
    }

    public MethodSequenceOutcome getTarget() {
        return target;
    }

    public Guard getGuard() {
        return guard;
    }

    public InstancePositionSet getInstancePositionSet() {
        return instancePositionSet;
    }

    public MethodOrCtorSignature getSignature() {
        return signature;
    }

    /**
     * The statement that takes this transition: the call, with the guard's constraints on its
     * inputs.
     */
    public Statement createTransformerForTarget() {
        // How the statement is formed is up to the subclass; only the input constraints come from
        // the guard.
        return createStatement(guard.getConstraints());
    }

    /**
     * Parameter types of the called method or constructor.
     */
    public abstract Class<?>[] getParams();

    public abstract Member getMethodOrConstructor();

    public abstract Statement createStatement(List<TypeConstraint> inputConstraints);

    @Override
    public String toString() {
        // Example: outcomes labelled A and B give "A -> B ", then the signature and the guard,
        // separated by single spaces.
        return source.getLabel() + " -> " + target.getLabel() + " " + signature.asString() + " "
            + guard;
    }
}
