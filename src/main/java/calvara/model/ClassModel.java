package calvara.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.Globals;
import joe.util.Graphs;
import joe.util.SerializationHelper;
import joe.util.Util;

import jpaul.Graphs.DiGraph;
import jpaul.Graphs.ForwardNavigator;
import jpaul.Graphs.LabeledDiGraph;
import jpaul.Misc.Action;
import jpaul.Misc.ActionPredicate;

import calvara.events.MethodOrCtorEvent;
import calvara.parse.Instance;
import calvara.parse.InstancePositionSet;
import calvara.purity.PurityInfo;

/**
 * A type model is a labeled graph with a distinguished root. The nodes in the
 * graph are instances of {@link MethodSequenceOutcome}. The type model will
 * always contain a distinguished node for the empty method sequence, accessible
 * via the method {@link #getEmptySequenceOutcome}
 * 
 * Additional nodes may be added; they represent method sequences
 * of length greater than 0.
 * 
 * Edges between nodes are transitions labeled with method or constructor
 * invocations.
 */
public final class ClassModel implements Serializable {
	/**
	 * Changing this value makes previously serialized models unreadable.
	 */
	private static final long serialVersionUID = 7969741288475494745L;

	/**
	 * Verbosity flag; currently not consulted.
	 */
	private final boolean verbose = false;

	/**
	 * Returns the empty method sequence's outcome.
	 * 
	 * @return a non-null value
	 */
	public MethodSequenceOutcome getEmptySequenceOutcome() {
		return this.emptySequenceOutcome;
	}
	/**
	 * Created once in the constructor and never replaced, so it always stays the root of the
	 * graph.
	 */
	private final MethodSequenceOutcome emptySequenceOutcome; // not null

	/**
	 * Type information (Java class) represented by this object.
	 */
	private transient Class<?> typeInfo; // not null

	/**
	 * Writes an object of this class to an output stream.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		// The write order must match readObject: default fields first, then the class written by
		// the helper.
		s.defaultWriteObject();
		SerializationHelper.serializeClass(s, typeInfo);
	}

	/**
	 * Reads an object of this class from an input stream.
	 */
	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		// Restores the transient typeInfo in the same order writeObject stored it.
		s.defaultReadObject();
		this.typeInfo = SerializationHelper.deserializeClass(s);
	}
	
	
	
	/**
	 * Creates a new type model for the specified type.
	 * 
	 * @param typeInfo type for which the annotated model should be created.
	 */
	public ClassModel(Class<?> typeInfo) {
		// Rejects null and primitive types up front so that no model ever exists without a class
		// to describe.
		if (typeInfo == null)
			throw new IllegalStateException("typeInfo should not be null");
		if (typeInfo.isPrimitive())
			throw new IllegalStateException("Primitive do not have a model");
		this.typeInfo = typeInfo;
		// The root is labeled with the class name. Other outcomes get generated labels of the form
		// ss<n>.
		this.emptySequenceOutcome = new MethodSequenceOutcome(this, new Label(typeInfo.getName()));
		this.checkRep(false);
	}

	/**
	 * Adds one history per instance, then prunes non-public transitions once every history is in
	 * place.
	 */
	public ClassModel(Class<?> typeInfo, Map<Instance,List<MethodOrCtorEvent>> instanceEvents, PurityInfo purityInfo){
		this(typeInfo);

		Instance instance;

		for(Map.Entry<Instance, List<MethodOrCtorEvent>> e:instanceEvents.entrySet()){
			instance = e.getKey();
			// Instances without a UID are skipped entirely.
			if(instance.getUID()!=null){
				ModelCreator.addHistory(this, new ObjectHistory(instance, e.getValue(),purityInfo));
				// A malformed model is only reported here; construction still continues.
				if(!checkRep(false))
					System.out.println("Instance "+instance.getUID()+ " caused a malformed model");
			}
		}

		/**
		 * Remove transitions whose signatures are not public
		 */
		this.removeNonPublicPaths();

		this.checkRep(false);
	}

	/**
	 * Returns the type information used to create this type model.
	 * The method <code>getEmptySequenceOutcome()
	 * .getTypeInfo()</code> returns the same value.
	 * @return a non-null value representing the type information.
	 */
	public Class<?> getTypeInfo() {
			return this.typeInfo;
	}


	/**
	 * Returns a representation of this class model as an object of type
	 * {@link LabeledDiGraph}.
	 * 
	 * @return a non-null value
	 */
	public LabeledDiGraph<MethodSequenceOutcome, Transition> toLabeledDiGraph() {
		// The result is a view over the live outgoing sets, so later changes to outcomes show up
		// in it. Each call builds a new view.
		return new LabeledDiGraph<MethodSequenceOutcome, Transition>() {
			public Set<MethodSequenceOutcome> getRoots() {
				return Collections.singleton(emptySequenceOutcome);
			}

			public ForwardNavigator<MethodSequenceOutcome> getForwardNavigator() {
				return new MethodSequenceOutcomeNavigator();
			}
		};
	}

	/**
	 * Returns a representation of this class model as dot source.
	 */
	public String toDotSource() {
		return Graphs.toDotGraph(
				this.toLabeledDiGraph(),
				new MethodSequenceOutcomeRendered(),
				new TransitionRendered(),
				typeInfo.getName())
				.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		DiGraph<? extends MethodSequenceOutcome> graph = this.toLabeledDiGraph();

		sb.append("StatementInfos for " + this.typeInfo + Util.newLine);
		for (MethodSequenceOutcome outcome : graph.vertices()) {
			sb.append(outcome).append(Util.newLine);
		}
		return sb.toString();
	}

	/**
	 * Equality and hashCode depend only on the modeled class, not on the graph, so two models of
	 * the same class are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ClassModel)
		&& ((ClassModel) obj).typeInfo.equals(this.typeInfo);
	}

	@Override
	public int hashCode() {
		return 0x5c ^ this.typeInfo.hashCode();
	}

	/**
	 * Check my representation invariants.
	 * 
	 * @param triggerErrorIfInvalid   if true, throw an IllegalStateException if
	 *  the rep. invariant is broken.
	 * @return true if the invariant holds; false otherwise.
	 * @throws IllegalStateException if {@code triggerErrorIfInvalid} is set to
	 *  true and the rep. invariant is broken.
	 */
	public boolean checkRep(boolean triggerErrorIfInvalid) {
		// When global checks are disabled, the invariant is reported as holding without any
		// inspection.
		if (Globals.nochecks) {
			return true;
		}

		boolean result = true;

		// Only transitions leaving the root are checked. A constructor must carry the instance at
		// the receiver only; a method must carry it at the return value only.
		for (Iterator<Transition> ti = getEmptySequenceOutcome().getOutgoing().iterator(); ti
		.hasNext();) {

			Transition trans = ti.next();

			InstancePositionSet ip = trans.getInstancePositionSet();

			if (trans instanceof ConstructorTransition) {

				boolean ipIsLegal = true;

				if (!ip.containsReceiver()) {
					ipIsLegal = false;
					System.err.println("MALFORMED MODEL: Transition to constructor " +
							"doesn't have instance at receiver: " + trans);
				}

				if (ip.containsReturnValue()) {
					ipIsLegal = false;
					System.err.println("MALFORMED MODEL: Transition to " +
							"constructor has instance at return value: " +
							trans);
				}

				if (!ip.getParams().isEmpty()) {
					ipIsLegal = false;
					System.err.println("MALFORMED MODEL: Transition " +
							"to constructor has instance at one or " +
							"more params: " + trans);
				}
				// Throwing happens at the first illegal transition, after its messages have been
				// printed.
				if (!ipIsLegal && triggerErrorIfInvalid) {
					throw new IllegalStateException("MalFormed Model");
				}

				if (result) {
					// while all transitions so far are legal, this one decides the result
					result = ipIsLegal;
				} // once false, the result stays false

			} else {
				Util.assertCond(trans instanceof MethodTransition);

				boolean ipIsLegal = true;

				if (!ip.containsReturnValue()) {
					ipIsLegal = false;
					System.err.println("MALFORMED MODEL: Transition " +
							"to constructor doesn't have instance " +
							"at return value: " + trans);
				}

				if (ip.containsReceiver()) {
					ipIsLegal = false;
					System.err.println("MALFORMED MODEL: Transition " +
							"to constructor has instance at receiver: " +
							trans);
				}

				if (!ip.getParams().isEmpty()) {
					ipIsLegal = false;
					System.err.println("MALFORMED MODEL: Transition " +
							"to constructor has instance at one or " +
							"more params: " + trans);
				}
				if (!ipIsLegal && triggerErrorIfInvalid) {
					throw new IllegalStateException("MalFormed Model");
				}

				if (result) {
					// while all transitions so far are legal, this one decides the result
					result = ipIsLegal;
				} // once false, the result stays false

			}
		}

		return result;
	}

	/**
	 * All paths of depth > {maxDepth} are trimmed from the graph
	 */
	public void trim(final int maxDepth) {
		final List<Integer> depth = new ArrayList<Integer>(0);

		this.toLabeledDiGraph().dfs2(new ActionPredicate<MethodSequenceOutcome>() {
			public boolean actionPredicate(MethodSequenceOutcome node) {
				depth.add(0);

				if(depth.size()>maxDepth){
					node.disconnectAll();
					// Returning false keeps the search from descending below the cut node.
					return false;
				}

				return true;
			}
		}, new Action<MethodSequenceOutcome>() {
			public void action(MethodSequenceOutcome node) {
				depth.remove(0);
			}
		});


	}

	/**
	 * Removes, from every reachable outcome, the outgoing transitions whose
	 * signatures are not public.
	 */
	private void removeNonPublicPaths() {
		this.toLabeledDiGraph().dfs(new Action<MethodSequenceOutcome>() {
			public void action(MethodSequenceOutcome node) {
				node.removeNonPublicOutgoingTransitions();
			}
		}, new Action<MethodSequenceOutcome>() {
			public void action(MethodSequenceOutcome node) {
			}
		});
	}

}
