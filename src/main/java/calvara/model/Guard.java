package calvara.model;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import joe.statement.constraints.AnyValueConstraint;
import joe.statement.constraints.PrimitiveValueOrStringOrNullConstraint;
import joe.statement.constraints.StateConstraint;
import joe.statement.constraints.StateLabel;
import joe.statement.constraints.TypeConstraint;
import joe.util.Util;

import calvara.events.MethodOrCtorEvent;
import calvara.parse.Instance;

/**
 * Preconditions attached to transition. Each precondition is associated with an
 * event. It can be thought of as a guard on the transition that governs when it 
 * can be taken.
 */
public final class Guard implements Serializable {
    /**
     * Changing this value makes previously serialized guards unreadable.
     */
    private static final long serialVersionUID = -4895093433994483694L;

    /**
     * List of precondition that appear on the transition.
     * It should not contain the precondition on the reciever.
     */
    private final List<TypeConstraint> parameterConstraints;

    /**
     * The precondition on the reciever.
     */
    private TypeConstraint receiverConstraint;

    /**
     * Creates a precondition list for the specified event.
     */
    public Guard(Instance instance, Transition transition, MethodOrCtorEvent event) {

        // Without a UID the instance cannot be matched against event arguments, so it is rejected.
        if (instance==null|| instance.getUID() == null) {
            throw new IllegalArgumentException(
                    "Instance cannot be null when creating "
                            +"a guard for "+ transition);
        }

        if (event == null || transition == null) {
            throw new IllegalArgumentException(
                    "Event and transition cannot be null when creating a guard");
        }

        this.parameterConstraints = new ArrayList<TypeConstraint>();
        this.createPreconditionList(instance, transition, event);
    }

    /**
     * Creates a list of preconditions.
     */
    private void createPreconditionList(Instance instance,
            Transition transition, MethodOrCtorEvent event) {

        Method eventMethod = event.getMethodOrCtorSignature().getMethod();
        Constructor eventCons = event.getMethodOrCtorSignature().getConstructor();

        // A constructor transition needs a constructor signature and a method transition needs a
        // method signature.
        Util.assertCond(Util.implies(transition instanceof ConstructorTransition, eventCons!=null));
        Util.assertCond(Util.implies(transition instanceof MethodTransition, eventMethod!=null));

        MethodSequenceOutcome source = transition.getSource();

        // Constructors count as static here, so they never get a receiver constraint.
        if(!isStatic(event)){
            this.receiverConstraint = createTypeConstraint(source, event.getReceiver(), instance);
        }
        else{
            this.receiverConstraint = null;
        }

        List<Instance> parameters = event.getParameters();
        int n = parameters.size();

        // Constraints are kept in parameter order. Position i always describes argument i.
        for (int i = 0; i < n; i++) {
            this.parameterConstraints.add(createTypeConstraint(source,parameters
                    .get(i), instance));
        }

    }

    /**
     * Return true if the signature of the event is a constructor or a static
     * method
     */
    private static boolean isStatic(MethodOrCtorEvent event){
        boolean retval = false;
        if(event.getMethodOrCtorSignature().isConstructor()){
            retval = true;
        }
        else if(event.getMethodOrCtorSignature().isMethod()){
            Method m = event.getMethodOrCtorSignature().getMethod();
            Util.assertCond(m != null);
            if(Modifier.isStatic(m.getModifiers())){
                retval = true;
            }
        }

        return retval;
    }


    /**
     * Creates a type constraint from the event instance
     *
     * @param sequenceInstanceOutcome Instance to outcome mapping
     * @param condInstance Instance in the event that will be used
     * to calculate the constraint
     * @param sequenceInstance Instance in sequence outcome
     * @return type constraint that constrains the type of the
     * instance in the event
     */
    private static TypeConstraint createTypeConstraint(
            MethodSequenceOutcome sequenceInstanceOutcome, Instance condInstance,
            Instance sequenceInstance) {
        // The tracked instance at a non-root outcome must be in that outcome's state. Primitives
        // and strings are pinned to the recorded value, held in the UID. Any other value is
        // unconstrained.
        if (sequenceInstance.equals(condInstance)
                && !sequenceInstanceOutcome.isEmptySequenceOutcome()) {
            return new StateConstraint(sequenceInstanceOutcome.getTypeInfo(),
                    new StateLabel[] { sequenceInstanceOutcome.getJoeLabel() });
        } else if (condInstance.isPrimitiveOrString()) {
            return new PrimitiveValueOrStringOrNullConstraint(condInstance.getTypeInfo(),
                    new Object[]{condInstance.getUID()});
        } else {
            return new AnyValueConstraint(condInstance.getTypeInfo());
        }
    }

    /**
     * Returns a valid constraint list. The constraint list returned contains
     * parameter constraints plus the constraint on the receiver as the first
     * constraint.
     */
    public List<TypeConstraint> getConstraints() {
        List<TypeConstraint> result = new ArrayList<TypeConstraint>(
                this.parameterConstraints);

        if(this.receiverConstraint!=null)
            result.add(0, this.receiverConstraint);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Guard:<");

        for (Iterator<TypeConstraint> iter = this.getConstraints().iterator(); iter
                .hasNext();) {
            TypeConstraint pre = iter.next();
            sb.append(pre.toString());
            if (iter.hasNext()) {
                sb.append(",");
            }
        }

        sb.append(">");

        return sb.toString();
    }

    /**
     * Returns a list of the primitives that constrain the arguments
     */
    public String getPrimitivesAsString() {
        StringBuilder sb = new StringBuilder();
        for (TypeConstraint c : this.parameterConstraints) {
            if (c instanceof PrimitiveValueOrStringOrNullConstraint) {
                sb.append("{");
                sb
                        .append(((PrimitiveValueOrStringOrNullConstraint) c)
                                .members().toString());
                sb.append("}");
            }
        }
        return sb.toString();
    }

    /**
     * The values of primitive parameters need to be updated every time an event
     * is handled for the instance.
     */
    public void update(MethodOrCtorEvent event, Instance instance){
        // Failures are logged with the instance and the event for context, then rethrown
        // unchanged.
        try{
            this.updateConstraints(event.getParameters());
        }
    	catch(RuntimeException e){
    	    System.out.println("Update: instance"+instance+" event "+event);
    	    throw e; // rethrow.
        }
    }



    /**
     * Update the primitive (and string) constraints to a range of values. The
     * values returned exclude behavior that does not abide by the model. If
     * that behavior occur the model or records was innacurate
     *
     * @param parameters
     */
    private void updateConstraints(List<Instance> parameters) {
        // The new event's arguments are matched to constraints by position. An event with more
        // arguments than constraints ends in an IndexOutOfBoundsException.
        int n = parameters.size();

        for (int i = 0; i < n; i++) {

            Instance actualParameter = parameters.get(i);
            TypeConstraint paramConstraint = this.parameterConstraints.get(i);

            // The second condition skips instances whose type differs from
            // the one the constraint was created for
            if (actualParameter.isPrimitiveOrString() && paramConstraint.getType().equals(actualParameter.getTypeInfo())) {

                // The constraint is replaced rather than changed in place, so constraint objects
                // already handed out stay as they were.
                this.parameterConstraints.set(i, this.updateConstraint(
                        paramConstraint, actualParameter));
            }
        }
    }

    /**
     * Create a new constraint that is the result of updating constraint with
     * instance
     *
     * @param constraint
     *            original constraint
     * @param instance
     *            update instance and reflects behavior that needs to be added
     *            to the constraint
     * @return new constraint that includes constraint and behavior in instance
     */
    private TypeConstraint updateConstraint(final TypeConstraint constraint,
            final Instance instance) {
        // A new constraint is built from the old one plus the new value, so the allowed values
        // grow with each recorded event.
        if (constraint instanceof PrimitiveValueOrStringOrNullConstraint) {
            return new PrimitiveValueOrStringOrNullConstraint(
                    (PrimitiveValueOrStringOrNullConstraint) constraint,
                    instance.getUID());
        } else {
            throw new IllegalStateException(
                    "Constraint should be primitive or string constraint"+
                    "=" + constraint + "Instance= " + instance);
        }
    }


}
