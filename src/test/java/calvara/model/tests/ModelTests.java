/*
 * The tests build behaviour models from textual call traces and check their shape. Each trace line
 * is ENTER or EXIT, then receiver id and type, method signature, arguments and a bracketed call
 * id. The checks cover the number of class models, the transitions leaving the empty-sequence
 * outcome, transition guard constraints, or the DOT rendering compared with stored goal files. The
 * getModel overloads pick a WhatToModel, which is the default when no list is given, and call
 * Model.createFromTrace. getTypeModels returns just the class models, and instanceMap indexes them
 * by class. The shared traces trace1 and trace2 are built once in static initializers, with trace2
 * extending trace1.
 */
package calvara.model.tests;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joe.statement.constraints.PrimitiveValueOrStringOrNullConstraint;
import joe.statement.constraints.TypeConstraint;
import joe.util.Reflection;

import jpaul.Graphs.DiGraph;

import junit.framework.Assert;
import junit.framework.TestCase;

import calvara.ParserTests;
import calvara.model.ClassModel;
import calvara.model.MethodSequenceOutcome;
import calvara.model.Model;
import calvara.model.Transition;
import calvara.model.WhatToModel;

import tests.Utils;

/**
 * JUnit 3 style test case: every public void method whose name starts with test is run, each with
 * fresh instance state but shared static fields.
 */
public class ModelTests extends TestCase {

  /**
   * This is a utility method for making tests shorter. It turns the set result of
   * getTypeModel() in a Map that maps instances to their TypeModel. Since for these simpler
   * tests we never have more than one instance of a class, at most a Map is needed.
   */
  private Map<Class<?>, ClassModel> instanceMap(final Set<? extends ClassModel> models) {
    // LinkedHashMap keeps the iteration order of the incoming set; if two models report the same
    // class, put lets the later one replace the earlier, so only one model per class survives.
    final Map<Class<?>, ClassModel> result = new LinkedHashMap<Class<?>, ClassModel>();
    for (final ClassModel classModel : models) {
      // Keyed by the Class object from getTypeInfo, so lookups must use the same Class, as
      // test2Calls does via Reflection.classForName.
      result.put(classModel.getTypeInfo(), classModel);
    }
    return result;
  }

  public void testConstruct() throws Exception {
    // A trace holding only A's constructor call must yield exactly one class model.
    final Set<? extends ClassModel> models = getModelForACtor();

    Assert.assertEquals(1, models.size());
  }

  /**
   * Builds a model from the given trace and returns its class models.
   * 
   * @param trace - input trace
   * @param pure - set of pure methods
   * @throws IOException
   */
  private static Set<? extends ClassModel> getTypeModels(final String trace, final String pure)
      throws IOException {
    // Goes through the two-argument getModel, so the default WhatToModel applies.
    return getModel(trace, pure).getClassModels();
  }

  private static Model getModel(final String trace, final String pure) throws IOException {
    // Passing null as the list is what selects WhatToModel.defaultOption in the three-argument
    // overload.
    return getModel(trace, pure, null);
  }

  private static Model getModel(final String trace, final String pure,
      final String whatToModelList) throws IOException {
    WhatToModel whatToModel = null;
    // A null list means the default option; any non-null string, even empty, goes to
    // createFromList.
    if (whatToModelList == null) {
      whatToModel = WhatToModel.defaultOption();
    } else {
      whatToModel = WhatToModel.createFromList(whatToModelList);
    }

    // The whole trace is passed as one string with newline-separated lines, together with the
    // purity list text, which is empty in every caller here.
    return Model.createFromTrace(trace, pure, whatToModel);
  }

  public void testConstruct1() throws Exception {

    final Set<? extends ClassModel> models = getModelForACtor();
    final ClassModel model = models.iterator().next();
    // Every class model exposes an empty-sequence outcome as the starting node of its graph; both
    // it and the modelled class must be non-null.
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    assertNotNull(enode);
    final Class<?> instance = model.getTypeInfo();
    assertNotNull(instance);

  }

  public void testConstructIsEntryNode() throws Exception {
    final Set<? extends ClassModel> models = getModelForACtor();
    final ClassModel model = models.iterator().next();
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    // The start node must identify itself as the empty-sequence outcome, which the later tests use
    // to tell it from successor nodes.
    assertTrue(enode.isEmptySequenceOutcome());
  }

  /**
   * Two-line trace of A's no-argument constructor: the ENTER line has receiver #0:uninit, the EXIT
   * line names the new object #1 of type A, and both share call id [0]. It is public static, so
   * other test classes can reuse it.
   */
  public static Set<? extends ClassModel> getModelForACtor() throws IOException {
    final StringBuilder b = new StringBuilder();
    b.append("ENTER #0:uninit calvara.model.tests.A.<init>() [0]\n");
    b.append("EXIT #1:calvara.model.tests.A calvara.model.tests.A.<init>() [0]\n");
    final String pure = "";
    return getTypeModels(b.toString(), pure);
  }

  public void testConstructNextNodesSize() throws Exception {
    final Set<? extends ClassModel> models = getModelForACtor();
    final ClassModel model = models.iterator().next();
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    final Set<? extends MethodSequenceOutcome> nextNodes = enode.getPossibleOutcomes();
    // With only the constructor call in the trace, exactly one outcome can follow the empty
    // sequence.
    assertEquals("next nodes", 1, nextNodes.size());
  }

  public void testNullParam() throws Exception {
    final StringBuilder b = new StringBuilder();
    b.append("ENTER #0:uninit calvara.model.tests.A.<init>() [0]\n");
    b.append("EXIT #1:calvara.model.tests.A calvara.model.tests.A.<init>() [0]\n");
    // Method a1 receives the literal null instead of an object id. The test passes only if parsing
    // accepts that and the start node still has one successor.
    b.append("ENTER #1:calvara.model.tests.A calvara.model.tests.A.a1(calvara.model.tests.B) null [1]\n");
    b.append("EXIT #1:calvara.model.tests.A calvara.model.tests.A.a1(calvara.model.tests.B) null [1]\n");
    final String pure = "";
    final Set<? extends ClassModel> models = getTypeModels(b.toString(), pure);
    final ClassModel model = models.iterator().next();
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    final Set<? extends MethodSequenceOutcome> nextNodes = enode.getPossibleOutcomes();
    assertEquals("next nodes", 1, nextNodes.size());

  }

  public void testConstructNextNodesIsEntryNode() throws Exception {
    final Set<? extends ClassModel> models = getModelForACtor();
    final ClassModel model = models.iterator().next();
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    final Set<? extends MethodSequenceOutcome> nextNodes = enode.getPossibleOutcomes();
    final MethodSequenceOutcome nextNode = nextNodes.iterator().next();
    // The successor reached by the constructor must be a real outcome, not another empty-sequence
    // node.
    assertTrue(!nextNode.isEmptySequenceOutcome());
  }

  public void testConstructNextNode() throws Exception {
    final Set<? extends ClassModel> models = getModelForACtor();
    final ClassModel model = models.iterator().next();
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    final MethodSequenceOutcome nextNode = enode.getPossibleOutcomes().iterator().next();
    // Links the two views of the graph: the single outgoing transition must point at the same node
    // that getPossibleOutcomes returned.
    final Set<Transition> outgoing = enode.getOutgoing();
    assertEquals("outgoing", 1, outgoing.size());
    final Transition tra = outgoing.iterator().next();
    assertEquals(nextNode, tra.getTarget());

  }

  public void testConstructNextNodeHasNoMore() throws Exception {
    final Set<? extends ClassModel> models = getModelForACtor();
    final ClassModel model = models.iterator().next();
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    final MethodSequenceOutcome nextNode = enode.getPossibleOutcomes().iterator().next();
    // After the constructor nothing else is called, so the successor node has neither outgoing
    // transitions nor possible outcomes.
    final Set<Transition> outgoing = nextNode.getOutgoing();
    assertEquals("outgoing", 0, outgoing.size());
    assertEquals("next nodes", 0, nextNode.getPossibleOutcomes().size());
  }

  public void test2Calls() throws Exception {

    final Set<? extends ClassModel> models = traceABAm1();
    // Both A and B get a class model, even though B is used only as the argument of A.a1 after its
    // own construction.
    assertEquals(2, models.size());
    final Map<Class<?>, ClassModel> map = instanceMap(models);
    ClassModel modelA = map.get(Reflection.classForName("calvara.model.tests.A"));
    // Each class model can be turned into a labelled graph; three vertices are expected for A and
    // for B in this trace.
    DiGraph<? extends MethodSequenceOutcome> graphA = modelA.toLabeledDiGraph();
    assertEquals(3, graphA.vertices().size());

    ClassModel modelB = map.get(Reflection.classForName("calvara.model.tests.B"));
    DiGraph<MethodSequenceOutcome> graphB = modelB.toLabeledDiGraph();
    assertEquals(3, graphB.vertices().size());
  }

  /**
   * Constructs A as #1 and B as #2, then calls A.a1 with #2 as its argument under call id [5]. The
   * ENTER and EXIT lines of each call share the same id.
   */
  private Set<? extends ClassModel> traceABAm1() throws IOException {
    final StringBuilder b = new StringBuilder();
    b.append("ENTER #0:uninit calvara.model.tests.A.<init>() [0]\n");
    b.append("EXIT #1:calvara.model.tests.A calvara.model.tests.A.<init>() [0]\n");
    b.append("ENTER #0:uninit calvara.model.tests.B.<init>() [1]\n");
    b.append("EXIT #2:calvara.model.tests.B calvara.model.tests.B.<init>() [1]\n");
    b
        .append("ENTER #1:calvara.model.tests.A calvara.model.tests.A.a1(calvara.model.tests.B) #2:calvara.model.tests.B [5]\n");
    b
        .append("EXIT #1:calvara.model.tests.A calvara.model.tests.A.a1(calvara.model.tests.B) #2:calvara.model.tests.B [5]\n");

    final String pure = "";
    return getTypeModels(b.toString(), pure);
  }

  public void testGuards2Calls() throws Exception {
  }

  public void testConstructWithPrimitives() throws Exception {
    final StringBuilder b = new StringBuilder();
    // The constructor takes three int arguments written as value:type, here 7, 8 and 7.
    b.append("ENTER #0:uninit calvara.model.tests.A.<init>(int,int,int) 7:int 8:int 7:int [0]\n");
    b
        .append("EXIT #1:calvara.model.tests.A calvara.model.tests.A.<init>(int,int,int) 7:int 8:int 7:int [0]\n");

    final String pure = "";
    final Set<? extends ClassModel> models = getTypeModels(b.toString(), pure);
    final ClassModel model = models.iterator().next();
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    final MethodSequenceOutcome nextNode = enode.getPossibleOutcomes().iterator().next();
    final Set<Transition> outgoing = enode.getOutgoing();
    assertEquals("outgoing", 1, outgoing.size());
    final Transition tra = outgoing.iterator().next();
    final List<TypeConstraint> preconditions = tra.getGuard().getConstraints();
    // One constraint per argument: the repeated value 7 still gives its own entry, so three
    // arguments give a size of three, not two.
    assertEquals(3, preconditions.size());
    // Constraints are kept in argument order, so index 0, 1 and 2 map to the first, second and
    // third int. Each is cast to PrimitiveValueOrStringOrNullConstraint, so a different constraint
    // class here would fail with ClassCastException.
    PrimitiveValueOrStringOrNullConstraint element = (PrimitiveValueOrStringOrNullConstraint) preconditions
        .get(0);
    // The expected type is whatever Reflection.classForName returns for the primitive name "int",
    // compared with the constraint's recorded type.
    assertEquals(Reflection.classForName("int"), element.getType());
    element = (PrimitiveValueOrStringOrNullConstraint) preconditions.get(1);
    assertEquals(Reflection.classForName("int"), element.getType());
    element = (PrimitiveValueOrStringOrNullConstraint) preconditions.get(2);
    assertEquals(Reflection.classForName("int"), element.getType());

    assertEquals(nextNode, tra.getTarget());

  }

  public void testConstructWithStrings() throws Exception {
    final StringBuilder b = new StringBuilder();
    // A string argument is written quoted, "abc", followed by its type java.lang.String.
    b
        .append("ENTER #0:uninit calvara.model.tests.A.<init>(java.lang.String) \"abc\":java.lang.String [0]\n");
    // This EXIT line has two spaces before the call id, so the test also depends on the parser
    // accepting the extra whitespace.
    b.append("EXIT #1:calvara.model.tests.A calvara.model.tests.A.<init>(java.lang.String) "
        + "\"abc\":java.lang.String  [0]\n");

    final String pure = "";
    // Same as calling getTypeModels, written out through getModel.
    final Set<? extends ClassModel> models = getModel(b.toString(), pure).getClassModels();
    final ClassModel model = models.iterator().next();
    final MethodSequenceOutcome enode = model.getEmptySequenceOutcome();
    final MethodSequenceOutcome nextNode = enode.getPossibleOutcomes().iterator().next();
    final Set<Transition> outgoing = enode.getOutgoing();
    assertEquals("outgoing", 1, outgoing.size());
    final Transition tra = outgoing.iterator().next();
    final List<TypeConstraint> preconditions = tra.getGuard().getConstraints();
    // A single String argument gives exactly one guard constraint, typed java.lang.String.
    assertEquals(1, preconditions.size());
    final PrimitiveValueOrStringOrNullConstraint element = (PrimitiveValueOrStringOrNullConstraint) preconditions
        .get(0);
    assertEquals(Reflection.classForName("java.lang.String"), element.getType());

    assertEquals(nextNode, tra.getTarget());

  }

  /**
   * No assertion is made: the test passes as long as building a model from B.m2 taking an A
   * argument throws nothing.
   */
  public void testParam() throws IOException {
    final StringBuilder b = new StringBuilder();
    b.append("ENTER #0:uninit calvara.model.tests.A.<init>() [0]\n");
    b.append("EXIT #1:calvara.model.tests.A calvara.model.tests.A.<init>() [0]\n");
    b.append("ENTER #0:uninit calvara.model.tests.B.<init>() [1]\n");
    b.append("EXIT #2:calvara.model.tests.B calvara.model.tests.B.<init>() [1]\n");
    b
        .append("ENTER #2:calvara.model.tests.B calvara.model.tests.B.m2(calvara.model.tests.A) #1:calvara.model.tests.A [2]\n");
    b
        .append("EXIT #2:calvara.model.tests.B calvara.model.tests.B.m2(calvara.model.tests.A) #1:calvara.model.tests.A [2]\n");
    final String pure = "";
    getTypeModels(b.toString(), pure);

  }

  public void testCreation() throws IOException {
    final StringBuilder b = new StringBuilder();
    // There is no constructor; indentation only mirrors nesting, with m7 and m8 running inside m6,
    // m6 inside m5, then a separate top-level m8.
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("  ENTER #1:calvara.model.tests.B calvara.model.tests.B.m6() [2]\n");
    b.append("    ENTER #1:calvara.model.tests.B calvara.model.tests.B.m7() [3]\n");
    // Extra spaces inside this and the m8 EXIT line are part of the input the parser must accept.
    b.append("    EXIT #1:calvara.model.tests.B  calvara.model.tests.B.m7() [3]\n");
    b.append("    ENTER #1:calvara.model.tests.B calvara.model.tests.B.m8() [4]\n");
    b.append("    EXIT #1:calvara.model.tests.B calvara.model.tests.B.m8()  [4]\n");
    b.append("  EXIT #1:calvara.model.tests.B calvara.model.tests.B.m6() [2]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m8() [5]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m8() [5]\n");
    final String pure = "";
    final Set<? extends ClassModel> models = getTypeModels(b.toString(), pure);
    // The first class model's start node must have three outgoing transitions for this nested
    // trace.
    assertEquals(3, models.iterator().next().getEmptySequenceOutcome().getOutgoing().size());
  }

  public void testParserTest() throws Exception {

    // Reuses the trace and WhatToModel defined by ParserTests, with an empty purity list.
    final Model model = Model.createFromTrace(ParserTests.trace, "", ParserTests.whatToModel);

    // The goal file path is relative to the working directory the tests run in. Line breaks are
    // ignored so platform line endings do not matter.
    Utils.assertEqualIgnoreLineBreaks(new File(
        "tests/calvara/model/tests/resources/parserTest.goal.txt"), model.toDotSource());

  }

  private static String pure1 = "";

  private static WhatToModel whatToModel1 = WhatToModel.defaultOption();

  /**
   * Built in the static block below: B is constructed as #1, with Object.<init> nested inside.
   * B.m1 then creates A as #2, passes it to m2 (which calls foo and bar on it), calls m3, and
   * passes it to m4 (which calls blah). The EXIT of m1 carries =#2:calvara.A, the A made inside
   * it. Finally A.foo and B.m4 are called again at top level. Call ids run from 0 to 13.
   */
  public static final String trace1;
  static {
    final StringBuilder b = new StringBuilder();
    b.append("ENTER #0:uninit calvara.B.<init>() [0]\n");
    b.append("  ENTER #0:uninit java.lang.Object.<init>() [1]\n");
    b.append("  EXIT #1:calvara.B java.lang.Object.<init>() [1]\n");
    b.append("EXIT #1:calvara.B calvara.B.<init>() [0]\n");
    b.append("ENTER #1:calvara.B calvara.B.m1() [2]\n");
    b.append("  ENTER #0:uninit calvara.A.<init>() [3]\n");
    b.append("    ENTER #0:uninit java.lang.Object.<init>() [4]\n");
    b.append("    EXIT #2:calvara.A java.lang.Object.<init>() [4]\n");
    b.append("  EXIT #2:calvara.A calvara.A.<init>() [3]\n");
    b.append("  ENTER #1:calvara.B calvara.B.m2(calvara.A) #2:calvara.A [5]\n");
    b.append("    ENTER #2:calvara.A calvara.A.foo() [6]\n");
    b.append("    EXIT #2:calvara.A calvara.A.foo() [6]\n");
    b.append("    ENTER #2:calvara.A calvara.A.bar() [7]\n");
    b.append("    EXIT #2:calvara.A calvara.A.bar() [7]\n");
    b.append("  EXIT #1:calvara.B calvara.B.m2(calvara.A) #2:calvara.A [5]\n");
    b.append("  ENTER #1:calvara.B calvara.B.m3() [8]\n");
    b.append("  EXIT #1:calvara.B calvara.B.m3() [8]\n");
    b.append("  ENTER #1:calvara.B calvara.B.m4(calvara.A) #2:calvara.A [9]\n");
    b.append("    ENTER #2:calvara.A calvara.A.blah() [10]\n");
    b.append("    EXIT #2:calvara.A calvara.A.blah() [10]\n");
    b.append("  EXIT #1:calvara.B calvara.B.m4(calvara.A) #2:calvara.A [9]\n");
    b.append("EXIT #1:calvara.B calvara.B.m1() =#2:calvara.A [2]\n");
    b.append("ENTER #2:calvara.A calvara.A.foo() [11]\n");
    b.append("EXIT #2:calvara.A calvara.A.foo() [11]\n");
    b.append("ENTER #1:calvara.B calvara.B.m4(calvara.A) #2:calvara.A [12]\n");
    b.append("  ENTER #2:calvara.A calvara.A.blah() [13]\n");
    b.append("  EXIT #2:calvara.A calvara.A.blah() [13]\n");
    b.append("EXIT #1:calvara.B calvara.B.m4(calvara.A) #2:calvara.A [12]\n");
    // Assigning the blank final here satisfies the rule that a static final field must be set
    // exactly once in a static initializer.
    trace1 = b.toString();
  }

  /**
   * Static initializers run in textual order, so trace1 is already assigned when this block
   * appends it.
   */
  public static final String trace2;
  static {
    final StringBuilder b = new StringBuilder();
    b.append(trace1);
    // Replays the same scenario as trace1 with fresh objects, B as #3 and A as #4, and call ids 14
    // to 27. The result is two identical runs over different instances.
    b.append("ENTER #0:uninit calvara.B.<init>() [14]\n");
    b.append("  ENTER #0:uninit java.lang.Object.<init>() [15]\n");
    b.append("  EXIT #3:calvara.B java.lang.Object.<init>() [15]\n");
    b.append("EXIT #3:calvara.B calvara.B.<init>() [14]\n");
    b.append("ENTER #3:calvara.B calvara.B.m1() [16]\n");
    b.append("  ENTER #0:uninit calvara.A.<init>() [17]\n");
    b.append("    ENTER #0:uninit java.lang.Object.<init>() [18]\n");
    b.append("    EXIT #4:calvara.A java.lang.Object.<init>() [18]\n");
    b.append("  EXIT #4:calvara.A calvara.A.<init>() [17]\n");
    b.append("  ENTER #3:calvara.B calvara.B.m2(calvara.A) #4:calvara.A [19]\n");
    b.append("    ENTER #4:calvara.A calvara.A.foo() [20]\n");
    b.append("    EXIT #4:calvara.A calvara.A.foo() [20]\n");
    b.append("    ENTER #4:calvara.A calvara.A.bar() [21]\n");
    b.append("    EXIT #4:calvara.A calvara.A.bar() [21]\n");
    b.append("  EXIT #3:calvara.B calvara.B.m2(calvara.A) #4:calvara.A [19]\n");
    b.append("  ENTER #3:calvara.B calvara.B.m3() [22]\n");
    b.append("  EXIT #3:calvara.B calvara.B.m3() [22]\n");
    b.append("  ENTER #3:calvara.B calvara.B.m4(calvara.A) #4:calvara.A [23]\n");
    b.append("    ENTER #4:calvara.A calvara.A.blah() [24]\n");
    b.append("    EXIT #4:calvara.A calvara.A.blah() [24]\n");
    b.append("  EXIT #3:calvara.B calvara.B.m4(calvara.A) #4:calvara.A [23]\n");
    b.append("EXIT #3:calvara.B calvara.B.m1() =#4:calvara.A [16]\n");
    b.append("ENTER #4:calvara.A calvara.A.foo() [25]\n");
    b.append("EXIT #4:calvara.A calvara.A.foo() [25]\n");
    b.append("ENTER #3:calvara.B calvara.B.m4(calvara.A) #4:calvara.A [26]\n");
    b.append("  ENTER #4:calvara.A calvara.A.blah() [27]\n");
    b.append("  EXIT #4:calvara.A calvara.A.blah() [27]\n");
    b.append("EXIT #3:calvara.B calvara.B.m4(calvara.A) #4:calvara.A [26]\n");
    trace2 = b.toString();
  }

  private static String pure2 = "";

  private static WhatToModel whatToModel2 = WhatToModel.defaultOption();

  public void testRatPolyExample1() throws Exception {

    // getResourceAsStream with a relative name resolves against ModelTests' package on the
    // classpath. It returns null if the resource is absent, hence the check on the trace stream.
    final InputStream traceStream = ModelTests.class
        .getResourceAsStream("resources/Example1testTrace.txt");

    assertNotNull("Cannot create stream for exampleTestTrace.txt ", traceStream);

    final InputStream purityStream = ModelTests.class
        .getResourceAsStream("resources/All.pure");
    final InputStream whatToModelStream = ModelTests.class
        .getResourceAsStream("resources/example1.modelled");

    // Builds the model from streams rather than strings: the trace, the purity list and the list
    // of what to model.
    final Model model = Model.createFromInputStream(traceStream, purityStream, whatToModelStream);
    // The goal is read from a file system path, not from the classpath like the inputs above.
    Utils.assertEqualIgnoreLineBreaks(new File(
        "tests/calvara/model/tests/resources/example1Model.txt"), model.toDotSource());
  }

  public void testModelCreationWithInnerMethods() throws IOException {
    final StringBuilder b = new StringBuilder();
    // Minimal nesting: m6 called inside m5 on the same B #1, with no constructor. The expected DOT
    // lives in the goal file.
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("  ENTER #1:calvara.model.tests.B calvara.model.tests.B.m6() [2]\n");
    b.append("  EXIT #1:calvara.model.tests.B calvara.model.tests.B.m6() [2]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");

    final String pure = "";
    final Model model = getModel(b.toString(), pure);

    Utils.assertEqualIgnoreLineBreaks(new File(
        "tests/calvara/model/tests/resources/testModelCreationWithInnerMethods.txt"),
        model.toDotSource());

  }

  public void testModelCreationWithInnerMethodsComplex() throws IOException {
    final StringBuilder b = new StringBuilder();
    // Same trace as testCreation, but checked against a full DOT goal instead of a transition
    // count.
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("  ENTER #1:calvara.model.tests.B calvara.model.tests.B.m6() [2]\n");
    b.append("    ENTER #1:calvara.model.tests.B calvara.model.tests.B.m7() [3]\n");
    b.append("    EXIT #1:calvara.model.tests.B  calvara.model.tests.B.m7() [3]\n");
    b.append("    ENTER #1:calvara.model.tests.B calvara.model.tests.B.m8() [4]\n");
    b.append("    EXIT #1:calvara.model.tests.B calvara.model.tests.B.m8()  [4]\n");
    b.append("  EXIT #1:calvara.model.tests.B calvara.model.tests.B.m6() [2]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m8() [5]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m8() [5]\n");

    final String pure = "";
    final Model model = getModel(b.toString(), pure);

    Utils.assertEqualIgnoreLineBreaks(new File(
        "tests/calvara/model/tests/resources/testModelCreationWithInnerMethodsComplex.txt"),
        model.toDotSource());

  }

  public void testModelCreationWithPrefixMerging() throws IOException {

    final StringBuilder b = new StringBuilder();
    // Two B objects, #1 and #2, each run m5. The outer call is the same, but the inner call
    // differs: m6 for the first and m7 for the second.
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("  ENTER #1:calvara.model.tests.B calvara.model.tests.B.m6() [2]\n");
    b.append("  EXIT #1:calvara.model.tests.B calvara.model.tests.B.m6() [2]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("ENTER #2:calvara.model.tests.B calvara.model.tests.B.m5() [3]\n");
    b.append("  ENTER #2:calvara.model.tests.B calvara.model.tests.B.m7() [4]\n");
    b.append("  EXIT #2:calvara.model.tests.B calvara.model.tests.B.m7() [4]\n");
    b.append("EXIT #2:calvara.model.tests.B calvara.model.tests.B.m5() [3]\n");

    final String pure = "";
    final Model model = getModel(b.toString(), pure);

    Utils.assertEqualIgnoreLineBreaks(new File(
        "tests/calvara/model/tests/resources/testModelCreationWithPrefixMerging.txt"),
        model.toDotSource());

  }

  public void testCreation2() throws IOException {
    final StringBuilder b = new StringBuilder();
    // Like testCreation but starting with B's constructor and without the trailing top-level m8.
    b.append("ENTER #0:uninit calvara.model.tests.B.<init>() [1]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.<init>() [1]\n");
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [2]\n");
    b.append("  ENTER #1:calvara.model.tests.B calvara.model.tests.B.m6() [3]\n");
    b.append("    ENTER #1:calvara.model.tests.B calvara.model.tests.B.m7() [4]\n");
    b.append("    EXIT #1:calvara.model.tests.B  calvara.model.tests.B.m7() [4]\n");
    b.append("    ENTER #1:calvara.model.tests.B calvara.model.tests.B.m8() [5]\n");
    b.append("    EXIT #1:calvara.model.tests.B calvara.model.tests.B.m8()  [5]\n");
    b.append("  EXIT #1:calvara.model.tests.B calvara.model.tests.B.m6() [3]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [2]\n");
    final String pure = "";
    final Model model = getModel(b.toString(), pure);
    Utils.assertEqualIgnoreLineBreaks(new File(
        "tests/calvara/model/tests/resources/testCreation2.txt"), model.toDotSource());
  }

  public void testReturnValue() throws IOException {
    final StringBuilder b = new StringBuilder();
    b.append("ENTER #0:uninit calvara.model.tests.B.<init>() [1]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.<init>() [1]\n");
    // B.m9 and the nested B.m10 both exit with =#2, the A that m10 creates. A.m4 runs inside m10,
    // A.m5 runs inside m9 after m10 returns, and A.m6 runs at top level.
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m9() =#2:calvara.model.tests.A [2]\n");
    b
        .append("  ENTER #1:calvara.model.tests.B calvara.model.tests.B.m10() =#2:calvara.model.tests.A [3]\n");
    b.append("    ENTER #0:uninit calvara.model.tests.A.<init>() [4]\n");
    b.append("    EXIT #2:calvara.model.tests.A  calvara.model.tests.A.<init>() [4]\n");
    b.append("    ENTER #2:calvara.model.tests.A calvara.model.tests.A.m4() [5]\n");
    b.append("    EXIT #2:calvara.model.tests.A calvara.model.tests.A.m4()  [5]\n");
    b
        .append("  EXIT #1:calvara.model.tests.B calvara.model.tests.B.m10() =#2:calvara.model.tests.A [3]\n");
    b.append("  ENTER #2:calvara.model.tests.A calvara.model.tests.A.m5() [6]\n");
    b.append("  EXIT #2:calvara.model.tests.A calvara.model.tests.A.m5()  [6]\n");
    b
        .append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m9() =#2:calvara.model.tests.A [2]\n");
    b.append("ENTER #2:calvara.model.tests.A calvara.model.tests.A.m6() [7]\n");
    b.append("EXIT #2:calvara.model.tests.A calvara.model.tests.A.m6()  [7]\n");

    final String pure = "";
    // The only test passing a non-null list, so WhatToModel.createFromList is used with the single
    // class name calvara.model.tests.A.
    final Model model = getModel(b.toString(), pure, "calvara.model.tests.A");
    Utils.assertEqualIgnoreLineBreaks(new File(
        "tests/calvara/model/tests/resources/testReturnValue.txt"), model.toDotSource());

  }

  public void testSelfCircle() throws IOException {
    final StringBuilder b = new StringBuilder();
    // m5 is called repeatedly on the same B #1, each time with the same call id [1].
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");

    // StringBuilder(String) copies the current text, so b2 keeps exactly two m5 calls while b
    // keeps growing.
    final StringBuilder b2 = new StringBuilder(b.toString());
    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    // With three calls in b against two in b2, the DOT output must be identical, so one more
    // repetition does not change the model.
    assertEquals(getModel(b.toString(), "").toDotSource(), getModel(b2.toString(), "").toDotSource());

    b.append("ENTER #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    b.append("EXIT #1:calvara.model.tests.B calvara.model.tests.B.m5() [1]\n");
    // Same check with four calls against two; b2's model is rebuilt from the same unchanged text.
    assertEquals(getModel(b.toString(), "").toDotSource(), getModel(b2.toString(), "").toDotSource());
  }

  public void testHistoryCreation() {
  }

  /**
   * Package-visible static list with no initializer, so it holds null until something assigns it.
   */
  static List<String> eventStrings;

}
