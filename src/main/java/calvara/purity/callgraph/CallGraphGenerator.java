/*
 * Builds a parameter graph from a Soot call graph of the named classes: createCallGraph resets
 * Soot, registers a LocalPositionsBuilder, runs the analysis and takes the resulting call graph.
 * generateParameterGraph walks each call edge that leaves a method declared in a target class. For
 * each edge, processEdge maps the call's receiver and each argument back to the caller positions
 * their locals came from, and links those caller nodes to the matching callee position. It also
 * links the global state positions of caller and callee. The parameterGraph instance is shared, so
 * a second generateParameterGraph call adds to and returns the same graph.
 */
package calvara.purity.callgraph;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import joe.util.Graphs;
import joe.util.MethodOrCtorSignature;
import joe.util.Position;
import joe.util.PrimitiveTypes;
import joe.util.SootUtils;

import jpaul.Graphs.DiGraph;

import soot.Local;
import soot.MethodOrMethodContext;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Value;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;

import utilMDE.Option;
import utilMDE.Options;

public final class CallGraphGenerator {

	/**
	 * One graph per generator; every edge found is added here and this object is what
	 * generateParameterGraph returns.
	 */
	private final ParameterGraph parameterGraph = new ParameterGraph();

	/**
	 * Null until createCallGraph runs, and processPair reads it through getSourcePositions, so the
	 * call graph must be built first.
	 */
	private LocalPositionsBuilder localPositionsBuilder;

	private final List<String> targetClasses;

	private final boolean blurMethodCalls;

	// Constructors

	public CallGraphGenerator(List<String> targetClasses,
			boolean blurMethodCalls) {
		// The same list names the classes Soot is run on and filters call sources by exact class
		// name.
		this.targetClasses = targetClasses;
		this.blurMethodCalls = blurMethodCalls;
	}

	public CallGraphGenerator(List<String> targetClasses) {
		this(targetClasses, false);
	}

	// Main methods

	public ParameterGraph generateParameterGraph() {

		CallGraph cg = createCallGraph();

		Iterator<MethodOrMethodContext> sources = cg.sourceMethods();
		while (sources.hasNext()) {

			SootMethod source = sources.next().method();

			// Only calls made from target classes are recorded, but the callee may belong to any
			// class.
			if (!isTargetClass(source.getDeclaringClass())) {
				continue;
			}

			Iterator<Edge> edges = cg.edgesOutOf(source);
			while (edges.hasNext()) {
				Edge edge = edges.next();
				processEdge(edge);
			}
		}

		return parameterGraph;
	}

	private CallGraph createCallGraph() {
		SootUtils.resetSoot();
		// Registered before runSoot; the positions it gathers during the run are what processPair
		// looks up afterwards.
		localPositionsBuilder = SootUtils.addLocalPositionsBuilder(blurMethodCalls);
		SootUtils.runSoot(targetClasses, true);
		return Scene.v().getCallGraph();
	}

	private boolean isTargetClass(SootClass cls) {
		return targetClasses.contains(cls.getName());
	}

	private void processEdge(Edge edge) {
		SootMethod source = edge.src();
		SootMethod target = edge.tgt();

		MethodOrCtorSignature sourceSig = SootUtils
				.methodOrCtorSignatureFromSootMethod(source);
		MethodOrCtorSignature targetSig = SootUtils
				.methodOrCtorSignatureFromSootMethod(target);

		// Edges with no resolvable signature, no source statement, or a statement without an
		// invocation carry no receiver or arguments to map, so they are skipped.
		if (targetSig == null || sourceSig == null || edge.srcStmt() == null
				|| !edge.srcStmt().containsInvokeExpr()) {
			return;
		}

		// Class initializers are not linked into the parameter graph.
		if (targetSig.isClassInit()) {
			return;
		}

		InvokeExpr invokeExpr = edge.srcStmt().getInvokeExpr();

		if (invokeExpr instanceof InstanceInvokeExpr) {
			InstanceInvokeExpr instanceInvoke = (InstanceInvokeExpr) invokeExpr;
			// The receiver of an instance call maps to the callee's receiver position.
			processPair(instanceInvoke.getBase(), sourceSig, targetSig,
					Position.receiverPosition);
		}

		// Argument i maps to callee position i: for foo(a, b), a goes to position 0 and b to
		// position 1.
		for (int i = 0; i < invokeExpr.getArgCount(); i++) {
			processPair(invokeExpr.getArg(i), sourceSig, targetSig,
					new Position(i));
		}

		// Every linked call also joins the two global state positions, whatever its arguments.
		// updateGraph's constructor check only concerns receivers, so this edge is always added.
		updateGraph(sourceSig, targetSig, Position.globalStatePosition,
				Position.globalStatePosition);
	}

	private void processPair(Value sourceValue, MethodOrCtorSignature sourceSig,
			MethodOrCtorSignature targetSig, Position targetPos) {

		Local sourceLocal = SootUtils.findLocal(sourceValue);

		// Arguments for which findLocal gives no local have nothing to trace back.
		if (sourceLocal == null) {
			return;
		}

		// Primitive and String values are skipped by their type name, matching what
		// LocalPositionsBuilder never records.
		if (PrimitiveTypes.isPrimitiveOrStringTypeName(sourceLocal.getType()
				.toString())) {
			return;
		}

		// Gets every caller position the local may derive from at any heap depth. A local read
		// from a field of parameter 0 still yields position 0.
		Collection<Position> sourcePositions = getSourcePositions(sourceSig,
				sourceLocal);

		for (Position sourcePos : sourcePositions) {
			updateGraph(sourceSig, targetSig, sourcePos, targetPos);
		}
	}

	private Set<Position> getSourcePositions(MethodOrCtorSignature sourceSig,
			Local argLocal) {
		return localPositionsBuilder.getLocalPositions(sourceSig, argLocal);
	}

	/**
	 * Add an edge to the parameter graph, creating nodes if necessary.
	 * 
	 * This method does nothing if the source position is null.
	 * 
	 * @param sourceSig
	 *            The signature of the source method
	 * @param targetSig
	 *            The signature of the target method
	 * @param sourcePos
	 *            The position of the value in the source method
	 * @param targetPos
	 *            The position of the value in the target method
	 */
	private void updateGraph(MethodOrCtorSignature sourceSig,
			MethodOrCtorSignature targetSig, Position sourcePos,
			Position targetPos) {
		// Skip edges with null source positions.
		if (sourcePos == null) {
			return;
		}

		// Skip edges that are to or from constructor receivers.
		if ((sourceSig.isConstructor() && sourcePos.isReceiver())
				|| (targetSig.isConstructor() && targetPos.isReceiver())) {
			return;
		}

		// Get nodes and add edge.
		ParameterNode sourceParameterNode = parameterGraph.getParameterNode(
				sourceSig, sourcePos);
		ParameterNode targetParameterNode = parameterGraph.getParameterNode(
				targetSig, targetPos);
		// The callee's node records the caller's node as an invocation; both nodes are created on
		// demand by getParameterNode.
		targetParameterNode.addInvocation(sourceParameterNode);
	}

	// Command line option processing, main

	@Option("Generate parameter graph with method blurring instead of method hiding.")
	public static boolean blur = false;

	public static void main(String[] args) {
		// Options fills @Option static fields of this class such as blur, and the arguments left
		// after parsing are the target class names.
		Options options = new Options(new Object[] { CallGraphGenerator.class });

		List<String> targetClasses = Arrays
				.asList(options.parse_and_usage(args));

		// With no class names the usage is printed and the process exits with status 1.
		if (targetClasses.size() == 0) {
			options.print_usage("Missing class list", (Object[]) args);
			System.exit(1);
		}

		CallGraphGenerator cgg = new CallGraphGenerator(targetClasses, blur);

		ParameterGraph pg = cgg.generateParameterGraph();

		DiGraph<ParameterNode> dg = pg.toDiGraph();

		// The graph is written to standard output as dot text.
		System.out.println(Graphs.defaultDotGraphString(dg));
	}

}
