/*
 * A Soot body transformer that records, for each method body it is run on, which of the method's
 * positions (parameters, receiver, global state) each non-primitive, non-String local may derive
 * from, each with the smallest heap depth seen. internalTransform repeats a pass over all
 * statements until no local gains a position or a lower depth. Assignments, casts and phi nodes
 * share positions in both directions between the locals involved, shifting depth by one across
 * field or array accesses. Calls merge their locals only when blurMethodCalls is set.
 * CallGraphGenerator reads the results through getLocalPositions, keyed by method signature and
 * local name.
 */
package calvara.purity.callgraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.util.DoubleKeyToSetMap;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;
import joe.util.PrimitiveTypes;
import joe.util.SootUtils;

import soot.Body;
import soot.BodyTransformer;
import soot.Local;
import soot.SootMethod;
import soot.Value;
import soot.jimple.AnyNewExpr;
import soot.jimple.BinopExpr;
import soot.jimple.BreakpointStmt;
import soot.jimple.CastExpr;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.Constant;
import soot.jimple.DefinitionStmt;
import soot.jimple.GotoStmt;
import soot.jimple.IfStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InstanceOfExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.LookupSwitchStmt;
import soot.jimple.MonitorStmt;
import soot.jimple.NopStmt;
import soot.jimple.NullConstant;
import soot.jimple.ParameterRef;
import soot.jimple.RetStmt;
import soot.jimple.ReturnStmt;
import soot.jimple.ReturnVoidStmt;
import soot.jimple.StaticFieldRef;
import soot.jimple.Stmt;
import soot.jimple.TableSwitchStmt;
import soot.jimple.ThisRef;
import soot.jimple.ThrowStmt;
import soot.jimple.UnopExpr;
import soot.shimple.PhiExpr;

/**
 * Stores a set of {@link ParamPosition}s for each local variable, where the
 * parameter positions correspond to the local variables that they originated
 * from.
 * 
 * This structure is used by the {@link CallGraphGenerator}, since sometimes the
 * incoming value for a parameter is stored in a local variable and then passed
 * to an invocation.
 */
public final class LocalPositionsBuilder extends BodyTransformer {

	/**
	 * Associate locals' names to a set of their positions in the parameter
	 * graph, per method.
	 */
	private final DoubleKeyToSetMap<MethodOrCtorSignature, String, DepthParamPosition> localPositions = new DoubleKeyToSetMap<MethodOrCtorSignature, String, DepthParamPosition>();

	/**
	 * When true, a call's receiver, arguments and result all share positions; when false, calls
	 * add nothing.
	 */
	private final boolean blurMethodCalls;

	public LocalPositionsBuilder(boolean blurMethodCalls) {
		this.blurMethodCalls = blurMethodCalls;
	}

	public LocalPositionsBuilder() {
		this(false);
	}

	// Local positions operations
	
	private boolean addDepthParamPosition(Local local, DepthParamPosition dpp) {

		// Primitive and String locals are never recorded, and returning false keeps them from
		// counting as progress.
		if (PrimitiveTypes.isPrimitiveOrStringTypeName(local.getType()
				.toString())) {
			return false;
		}

		MethodOrCtorSignature mocs = dpp.getSignature();
		// At most one entry per ParamPosition is kept for a local, with the minimum depth. If p0
		// is held at depth 2, adding p0 at depth 1 replaces it and returns true, while adding it
		// at depth 3 changes nothing and returns false.
		DepthParamPosition current = currentDPPForPP(local, dpp
				.getParamPosition());
	
		if (current == null) {
			localPositions.add(mocs, local.getName(), dpp);
			return true;
		} else if (current.getDepth() > dpp.getDepth()) {
			// The old entry is removed first so the set never holds the same position at two
			// depths.
			localPositions.remove(mocs, local.getName(), current);
			localPositions.add(mocs, local.getName(), dpp);
			return true;
		}
		return false;
	}

	private boolean addDepthParamPosition(Position p,
			MethodOrCtorSignature mocs, int depth, Local local) {
		return addDepthParamPosition(local, new DepthParamPosition(p, mocs,
				depth));
	}

	/**
	 * Lookup the parameter position pp and see if it is present in the
	 * DepthParamPositions for local.
	 * 
	 * @param pp
	 *            The parameter position to search for.
	 * @return The DepthParamPosition we found, or null if none is found.
	 */
	private DepthParamPosition currentDPPForPP(Local local, ParamPosition pp) {
		// Looks up by pp's signature rather than the method being processed. These coincide
		// because every entry is created with the signature of the body being transformed.
		Set<DepthParamPosition> dpps = localPositions.get(pp.getSignature(),
				local.getName());
		for (DepthParamPosition dpp : dpps) {
			if (dpp.getParamPosition().equals(pp)) {
				return dpp;
			}
		}
		return null;
	}

	private Set<DepthParamPosition> getLocalDepthParamPositions(
			MethodOrCtorSignature mocs, Local local) {
		return localPositions.get(mocs, local.getName());
	}

	/**
	 * Depth 0 means the local holds the position's value itself rather than something reached
	 * through its fields or elements.
	 */
	public Set<ParamPosition> getLocalDepth0ParamPositions(
			MethodOrCtorSignature mocs, Local local) {
		Set<ParamPosition> out = new LinkedHashSet<ParamPosition>();
		for (DepthParamPosition dpp : getLocalDepthParamPositions(mocs, local)) {
			if (dpp.getDepth() == 0) {
				out.add(dpp.getParamPosition());
			}
		}
		return out;
	}

	public Set<ParamPosition> getLocalParamPositions(
			MethodOrCtorSignature mocs, Local local) {
		return dppsToPPs(getLocalDepthParamPositions(mocs, local));
	}

	/**
	 * Drops both depth and signature, so entries that differ only in depth collapse into one
	 * Position.
	 */
	public Set<Position> getLocalPositions(MethodOrCtorSignature mocs,
			Local local) {
		return ppsToPs(getLocalParamPositions(mocs, local));
	}

	private static Set<ParamPosition> dppsToPPs(Set<DepthParamPosition> dpps) {
		Set<ParamPosition> pps = new LinkedHashSet<ParamPosition>();
		for (DepthParamPosition dpp : dpps) {
			pps.add(dpp.getParamPosition());
		}
		return pps;
	}

	private static Set<Position> ppsToPs(Set<ParamPosition> pps) {
		Set<Position> ps = new LinkedHashSet<Position>();
		for (ParamPosition pp : pps) {
			ps.add(pp.getPosition());
		}
		return ps;
	}

	/**
	 * Dump the state of this local positions structure, sorting all the keys so
	 * that the output is stable.
	 */
	public String dump() {
		// Prints one block per method and one line per local name, with each position followed by
		// its depth in angle brackets.
		StringBuilder b = new StringBuilder("Local Positions:\n");

		for (MethodOrCtorSignature mocs : sortByToString(localPositions
				.getK1Set())) {
			b.append("* METHOD: ").append(mocs.toString()).append("\n");
			for (String local : sortByToString(localPositions.getK2Set(mocs))) {
				b.append("** ").append(local).append(":");
				for (DepthParamPosition dpp : sortByToString(localPositions
						.get(mocs, local))) {
					b.append(" ").append(dpp.getPosition().toString()).append(
							"<").append(dpp.getDepth()).append(">");
				}
				b.append("\n");
			}
			b.append("\n");
		}

		return b.toString();
	}

	/**
	 * Ordering by toString makes the dump independent of hash-set order; equal strings keep their
	 * relative order because Collections.sort is stable.
	 */
	private static final Comparator<Object> toStringComparator = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			return o1.toString().compareTo(o2.toString());
		}
	};

	private static <T> List<T> sortByToString(Collection<T> in) {
		List<T> inList = new ArrayList<T>(in);
		Collections.sort(inList, toStringComparator);
		return inList;
	}

	// BodyTransformer stuff

	protected void internalTransform(Body body, String phaseName, Map options) {
		SootMethod method = body.getMethod();
		MethodOrCtorSignature mocs = SootUtils
				.methodOrCtorSignatureFromSootMethod(method);

		if (mocs == null) {
			return;
		}

		boolean progress = false;
		// Repeated passes are needed because a statement later in the body can give positions to a
		// local read earlier, as in loops through phi nodes. A pass reports progress only when an
		// entry is new for its position or has a lower depth, and depths never go below 0.
		do {
			progress = processMethod(body, mocs);
		} while (progress);
	}

	private boolean processMethod(Body body, MethodOrCtorSignature mocs) {
		boolean progress = false;
		// snapshotIterator walks a copy of the unit chain; the raw cast turns Soot's units into
		// statements.
		Iterator<Stmt> statements = (Iterator) body.getUnits().snapshotIterator();
		while (statements.hasNext()) {
			Stmt statement = statements.next();
			// processStatement is called before the or, so every statement is still visited once
			// progress is already true.
			progress = processStatement(statement, mocs) || progress;
		}
		return progress;
	}

	/**
	 * Reports to stderr and the caller returns false, so the statement is ignored rather than
	 * stopping the analysis.
	 */
	private void unexpectedShimple(Stmt statement) {
		System.err.println("UNEXPECTED CODE IN SHIMPLE: " + statement.toString());
	}

	/**
	 * Flows positions both ways. For a store x.f = y with depthIncrease 1, y's p1 at depth 0
	 * becomes p1 at depth 1 on x. Then x's p0 at depth 0 becomes p0 at depth 0 on y, because the
	 * shift of -1 is clamped at 0.
	 */
	private boolean mergeAllPositions(MethodOrCtorSignature mocs,
			Local leftLocal, List<Local> rightLocals, int depthIncrease) {

		boolean progress = false;

		Set<DepthParamPosition> allRightDPPs = new LinkedHashSet<DepthParamPosition>();
		for (Local rightLocal : rightLocals) {
			allRightDPPs.addAll(getLocalDepthParamPositions(mocs, rightLocal));
		}
		allRightDPPs = DepthParamPosition.increaseDepths(allRightDPPs,
				depthIncrease);
		for (DepthParamPosition dpp : allRightDPPs) {
			progress = addDepthParamPosition(leftLocal, dpp) || progress;
		}
		
		// Read after the additions above, so positions that just arrived from one right local also
		// reach the others. increaseDepths returns a fresh set, so adding to right locals here
		// cannot disturb this iteration.
		Set<DepthParamPosition> leftDPPs = getLocalDepthParamPositions(mocs,
				leftLocal);
		leftDPPs = DepthParamPosition.increaseDepths(leftDPPs, -depthIncrease);
		for (Local rightLocal : rightLocals) {
			for (DepthParamPosition dpp : leftDPPs) {
				progress = addDepthParamPosition(rightLocal, dpp) || progress;
			}
		}

		return progress;
	}

	private boolean mergeTwoPositions(MethodOrCtorSignature mocs,
			Local leftLocal, Local rightLocal, int depthIncrease) {
		return mergeAllPositions(mocs, leftLocal, Arrays.asList(rightLocal),
				depthIncrease);
	}

	/**
	 * Treats the first local as the left with no depth shift, so after the call each local holds
	 * the union of all their positions at minimum depth.
	 */
	private boolean mergeAllPositionsNoLeft(MethodOrCtorSignature mocs,
			List<Local> locals) {
		// An empty list merges nothing and reports no progress.
		if (locals.size() == 0) {
			return false;
		}

		List<Local> mostLocals = new LinkedList<Local>(locals);
		Local leftLocal = mostLocals.remove(0);

		return mergeAllPositions(mocs, leftLocal, mostLocals, 0);
	}

	/**
	 * Collects the receiver first, then the arguments; values for which findLocal gives no local
	 * are left out.
	 */
	private List<Local> getInvokeLocals(InvokeExpr invoke) {
		List<Local> locals = new ArrayList<Local>();

		if (invoke instanceof InstanceInvokeExpr) {
			InstanceInvokeExpr instanceInvoke = (InstanceInvokeExpr) invoke;
			Value base = instanceInvoke.getBase();
			Local baseLocal = SootUtils.findLocal(base);
			if (baseLocal != null) {
				locals.add(baseLocal);
			}
		}

		for (int i = 0; i < invoke.getArgCount(); i++) {
			Value val = invoke.getArg(i);
			Local loc = SootUtils.findLocal(val);
			if (loc != null) {
				locals.add(loc);
			}
		}

		return locals;
	}

	/**
	 * Propagate positions through a single statement.
	 * 
	 * @return true if any local gained a new position or a smaller depth.
	 */
	private boolean processStatement(Stmt statement, MethodOrCtorSignature mocs) {
		// A call statement has no result local, so with blurring only its receiver and arguments
		// share positions.
		if (statement instanceof InvokeStmt) {
			if (blurMethodCalls) {
				return mergeAllPositionsNoLeft(mocs,
						getInvokeLocals(((InvokeStmt) statement).getInvokeExpr()));
			} else {
				return false;
			}
		}

		else if (statement instanceof DefinitionStmt) {
			DefinitionStmt defStatement = (DefinitionStmt) statement;

			int depthIncrease = 0;
			Local leftLocal;

			Value leftOp = defStatement.getLeftOp();
			if (leftOp instanceof Local) {
				leftLocal = (Local) leftOp;
			} else if (SootUtils.isInstanceFieldOrArrayRef(leftOp)) {
				// For a store into a field or array element, the base local stands in as the left
				// side, one level above the stored value, hence depth 1.
				Value leftBase = SootUtils.getRefBase(leftOp);

				if (!(leftBase instanceof Local)) {
					unexpectedShimple(statement);
					return false;
				}

				leftLocal = (Local) leftBase;
				depthIncrease += 1;
			} else if (leftOp instanceof StaticFieldRef) {
				return false;
			} else {
				unexpectedShimple(statement);
				return false;
			}

			Value rightOp = defStatement.getRightOp();
			// Identity statements seed the analysis: the local bound to parameter i gets
			// Position(i) at the current depth, which is 0 for a plain local.
			if (rightOp instanceof ParameterRef) {
				return addDepthParamPosition(new Position(
						((ParameterRef) rightOp).getIndex()), mocs,
						depthIncrease, leftLocal);
			} else if (rightOp instanceof ThisRef) {
				return addDepthParamPosition(Position.receiverPosition, mocs,
						depthIncrease, leftLocal);
			} else if (rightOp instanceof StaticFieldRef) {
				return addDepthParamPosition(Position.globalStatePosition,
						mocs, depthIncrease, leftLocal);
			} else if (rightOp instanceof Local
					|| SootUtils.isInstanceFieldOrArrayRef(rightOp)) {

				// A field or array read sits one level below its base, so depth drops by one;
				// findLocal is relied on to give the base local for this form as well as for a
				// plain local.
				if (SootUtils.isInstanceFieldOrArrayRef(rightOp)) {
					depthIncrease -= 1;
				}

				return mergeTwoPositions(mocs, leftLocal, SootUtils
						.findLocal(rightOp), depthIncrease);
			}

			else if (rightOp instanceof CastExpr) {
				CastExpr rightCast = (CastExpr) rightOp;
				// Casting null brings in no positions.
				if (rightCast.getOp() instanceof NullConstant) {
					// assign null to local var.
					return false;
				}

				if (!(rightCast.getOp() instanceof Local)) {
					unexpectedShimple(statement);
					return false;
				}
				return mergeTwoPositions(mocs, leftLocal, (Local) rightCast
						.getOp(), depthIncrease);
			} else if (rightOp instanceof PhiExpr) {
				// Every incoming value of a phi must be a local; a constant operand makes the
				// whole statement unexpected, and it is skipped.
				List<Value> phiValues = ((PhiExpr) rightOp).getValues();
				List<Local> locals = new ArrayList<Local>();
				for (Value v : phiValues) {
					if (!(v instanceof Local)) {
						unexpectedShimple(statement);
						return false;
					}
					locals.add((Local) v);
				}

				return mergeAllPositions(mocs, leftLocal, locals, depthIncrease);
			} else if (rightOp instanceof InvokeExpr) {
				if (blurMethodCalls) {
					return mergeAllPositions(mocs, leftLocal, getInvokeLocals((InvokeExpr) rightOp), depthIncrease);
				} else {
					return false;
				}
			} else if (rightOp instanceof AnyNewExpr) {
				return false;
			} else if (rightOp instanceof BinopExpr) {
				return false;
			} else if (rightOp instanceof InstanceOfExpr) {
				return false;
			} else if (rightOp instanceof UnopExpr) {
				return false;
			} else if (rightOp instanceof CaughtExceptionRef) {
				return false;
			} else if (rightOp instanceof Constant) {
				return false;
			}

			else {
				unexpectedShimple(statement);
				return false;
			}
		}

		else if (statement instanceof BreakpointStmt
				|| statement instanceof GotoStmt
				|| statement instanceof IfStmt
				|| statement instanceof LookupSwitchStmt
				|| statement instanceof MonitorStmt
			    || statement instanceof NopStmt
				|| statement instanceof RetStmt
				|| statement instanceof ReturnStmt
				|| statement instanceof ReturnVoidStmt
				|| statement instanceof TableSwitchStmt
				|| statement instanceof ThrowStmt) {
			// Control-flow, monitor and return statements define no local, so they cannot add
			// positions.
			return false;
		}

		else {
			// Any other statement kind is reported and ignored.
			unexpectedShimple(statement);
			return false;
		}
	}

}
