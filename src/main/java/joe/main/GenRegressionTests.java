package joe.main;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import joe.sequence.Sequence;
import joe.sequence.generators.ContractCheckingExplorer;
import joe.sequence.writers.JunitFileWriter;
import joe.statement.constraints.PrimitiveValueOrStringOrNullConstraint;
import joe.statement.constraints.StateConstraint;
import joe.statement.constraints.TypeConstraint;
import joe.statements.MethodCall;
import joe.statements.ObserverAssertion;
import joe.statements.PrimitiveOrStringOrNullDeclaration;
import joe.statements.Statement;
import joe.statements.StatementCollectionWeighted;
import joe.util.Reflection;
import joe.util.SerializationHelper;

import utilMDE.Option;
import utilMDE.Options;

import calvara.model.ClassModel;
import calvara.model.MethodSequenceOutcome;
import calvara.model.Model;
import calvara.model.Transition;
import calvara.purity.HeuristicPurityInfo;
import calvara.purity.PurityFileReader;
import calvara.purity.PurityInfo;

/**
 * Generates regression tests from a model written by
 * {@link joe.main.utilities.CreateModel}. Each test is a random walk from the root of a tested
 * class's model along its transitions, with arguments that the transitions' guards allow,
 * started after a random sequence of the seed classes that supplies the other objects. When the
 * walk runs normally, the values that the observer methods of the walked object return are
 * recorded as assertions, and the tests are written with {@link JunitFileWriter}.
 */
public class GenRegressionTests {

    @Option("serialized model written by CreateModel")
    public static String model;

    @Option("file of the classes to test, one per line; all modelled classes when absent")
    public static String testclasses;

    @Option("file of the classes whose random sequences supply arguments, one per line")
    public static String seedclasses;

    @Option("purity file naming the observer methods; observers are guessed by name when absent")
    public static String observers;

    @Option("seconds of random generation over the seed classes")
    public static int seedtime = 5;

    @Option("seconds of test generation over the model")
    public static int testtime = 30;

    @Option("regular expression of the names of the methods to leave out")
    public static String omitmethods;

    @Option("directory the tests are written to")
    public static String outputdir = ".";

    @Option("name of the regression test class")
    public static String regressionclass = "RegressionTest";

    /** Most transitions one walk takes. */
    private static final int MAX_STEPS = 20;

    /** Most tests, and seed sequences, kept. */
    private static final int MAX_TESTS = 1000;

    /**
     * The seed is fixed, so two runs with the same inputs and options draw the same choices. The
     * time limits may still stop them at different points.
     */
    private static final Random random = new Random(0);

    public static void main(String[] args) throws IOException {
        Options options = new Options(GenRegressionTests.class);
        String[] rest = options.parse_and_usage(args);
        // Leftover arguments or a missing --model print the usage and exit with status 1.
        if (rest.length > 0 || model == null) {
            options.print_usage(rest.length > 0 ? "unknown argument " + rest[0] : "--model is needed");
            System.exit(1);
        }
        Model m = (Model) SerializationHelper.readSerialized(new File(model));
        PurityInfo purity = observers == null ? HeuristicPurityInfo.create()
            : new PurityInfo(PurityFileReader.createFromFile(observers));
        List<Class<?>> toTest = testclasses == null ? null
            : Reflection.loadClassesFromFile(new File(testclasses));
        List<ClassModel> models = new ArrayList<ClassModel>();
        for (ClassModel cm : m.getClassModels()) {
            // A listed class that has no model is simply not tested.
            if (toTest == null || toTest.contains(cm.getTypeInfo()))
                models.add(cm);
        }
        // The empty sequence is always among the seeds. The list is therefore never empty, and
        // nextInt(seeds.size()) below cannot get a bound of 0.
        List<Sequence> seeds = seeds();

        // A walk equal to an earlier one is dropped but still uses up time. Tests keep the order
        // in which they were first found.
        Set<Sequence> tests = new LinkedHashSet<Sequence>();
        // The long multiplication keeps a large testtime from overflowing int; for example, 30
        // gives 30000 ms.
        long end = System.currentTimeMillis() + testtime * 1000L;
        // An empty model list ends the loop at once; nextInt(0) would throw. Otherwise the loop
        // ends at MAX_TESTS distinct tests or when time runs out.
        while (!models.isEmpty() && tests.size() < MAX_TESTS && System.currentTimeMillis() < end) {
            Sequence test = walk(models.get(random.nextInt(models.size())),
                    seeds.get(random.nextInt(seeds.size())), purity);
            if (test != null)
                tests.add(test);
        }
        new File(outputdir).mkdirs();
        JunitFileWriter<Sequence> writer = new JunitFileWriter<Sequence>(regressionclass);
        writer.setOutputDirectoryName(outputdir);
        writer.createJunitFiles(new ArrayList<Sequence>(tests), tests.size());
        System.out.println(tests.size() + " regression tests written to " + outputdir);
    }

    private static boolean omitted(String methodName) {
        return omitmethods != null && methodName.matches(omitmethods);
    }

    /**
     * The empty sequence and the sequences that random generation over the seed classes ran
     * normally in seedtime.
     */
    private static List<Sequence> seeds() throws IOException {
        List<Sequence> seeds = new ArrayList<Sequence>();
        seeds.add(new Sequence());
        // Without seed classes, or with seedtime of 0 or less, the empty sequence is the only
        // seed.
        if (seedclasses == null || seedtime <= 0)
            return seeds;
        ContractCheckingExplorer explorer = new ContractCheckingExplorer(
                Reflection.loadClassesFromFile(new File(seedclasses)), seedtime * 1000L, MAX_TESTS);
        explorer.use_null_if_no_other_choice = true;
        // Omitted methods weigh 0, so they are never drawn.
        StringBuilder weights = new StringBuilder();
        // Each omitted call adds the lines "<statement>" and "0" to the weights text, which the
        // weighted collection reads.
        for (Statement s : explorer.statements.getStatements()) {
            if (s instanceof MethodCall && omitted(((MethodCall) s).getMethod().getName()))
                weights.append(s).append("\n0\n");
        }
        explorer.statements = new StatementCollectionWeighted(explorer.statements,
                new ByteArrayInputStream(weights.toString().getBytes()));
        // The global flag is switched on only for this exploration so that the zero weights take
        // effect. It is then put back for anything else that reads it.
        boolean weighted = GenErrorRevealingTests.weighted_inputs;
        GenErrorRevealingTests.weighted_inputs = true;
        explorer.explore();
        GenErrorRevealingTests.weighted_inputs = weighted;
        seeds.addAll(explorer.getNormal());
        return seeds;
    }

    /**
     * The values of the steps of s, or null when a step throws.
     */
    private static Object[] run(Sequence s) {
        Object[] values = new Object[s.size()];
        // execute returns null when every step runs normally, and then values holds each step's
        // result.
        return s.execute(values) == null ? values : null;
    }

    /**
     * The seed followed by a walk from the root of cm that runs normally and by the assertions
     * on the walked object's observers; null when no transition could be taken.
     */
    private static Sequence walk(ClassModel cm, Sequence seed, PurityInfo purity) {
        Sequence s = seed;
        // A seed that throws leaves values null, so no step is taken and the walk gives null.
        Object[] values = run(s);
        // Index in s of the walked object; -1 until the first transition is taken.
        int walked = -1;
        MethodSequenceOutcome at = cm.getEmptySequenceOutcome();
        // The first step is always tried. After a transition has been taken, each further step
        // happens with chance 3/4, up to MAX_STEPS.
        for (int step = 0; values != null && step < MAX_STEPS && (walked < 0 || random.nextInt(4) > 0); step++) {
            List<Transition> out = new ArrayList<Transition>();
            for (Transition t : at.getOutgoing()) {
                if (!omitted(t.getSignature().getMethodName()))
                    out.add(t);
            }
            // A state with no usable outgoing transition ends the walk with what it has so far.
            if (out.isEmpty())
                break;
            Transition t = out.get(random.nextInt(out.size()));
            Statement st = t.createTransformerForTarget();
            Sequence next = extend(s, values, walked, st);
            // A call whose input has no choice, or a sequence that throws, ends the walk. s keeps
            // the last sequence that ran normally.
            Object[] nextValues = next == null ? null : run(next);
            if (nextValues == null)
                break;
            // The walked object is the input in the source state, else the call's result.
            int nextWalked = next.size() - 1;
            for (TypeConstraint c : st.getConstraints()) {
                if (c instanceof StateConstraint)
                    nextWalked = walked;
            }
            // A null walked object cannot be walked on, so that transition is not taken.
            if (nextValues[nextWalked] == null)
                break;
            s = next;
            values = nextValues;
            walked = nextWalked;
            at = t.getTarget();
        }
        // walked is set only together with s, so a non-negative walked always indexes a step of s.
        return walked < 0 ? null : observe(s, values, walked, cm.getTypeInfo(), purity);
    }

    /**
     * s followed by st. An input in a model state gets the walked object; a primitive or string
     * input that the guard pins gets one of its recorded values; any other input gets an earlier
     * non-null value of its type, else null. Null when an input has no choice.
     */
    private static Sequence extend(Sequence s, Object[] values, int walked, Statement st) {
        Class<?>[] types = st.getInputTypes();
        List<TypeConstraint> constraints = st.getConstraints();
        int[] inputs = new int[types.length];
        Sequence result = s;
        for (int i = 0; i < types.length; i++) {
            // Inputs beyond the listed constraints are treated as unconstrained.
            TypeConstraint c = i < constraints.size() ? constraints.get(i) : null;
            if (c instanceof StateConstraint) {
                // Before the first transition there is no walked object, so a transition that
                // needs one cannot be taken.
                if (walked < 0)
                    return null;
                inputs[i] = walked;
                continue;
            }
            if (c instanceof PrimitiveValueOrStringOrNullConstraint) {
                Object[] allowed = ((PrimitiveValueOrStringOrNullConstraint) c).members().toArray();
                Object v = allowed[random.nextInt(allowed.length)];
                // A primitive parameter or a null value is declared with the parameter type; any
                // other pinned value is declared with the constraint's type.
                Class<?> type = types[i].isPrimitive() || v == null ? types[i] : c.getType();
                // The declaration goes right before st, so its index is the last one at this
                // point.
                result = result.extend(new PrimitiveOrStringOrNullDeclaration(type, v), new int[0]);
                inputs[i] = result.size() - 1;
                continue;
            }
            List<Integer> candidates = new ArrayList<Integer>();
            // Only steps of s are candidates. values covers just those steps, and declarations
            // added for this call are not among them.
            for (int j = 0; j < s.size(); j++) {
                Class<?> t = s.getDeclaredType(j);
                // A primitive input needs a step of exactly its type. A reference input takes any
                // non-primitive step assignable to it and never a primitive one.
                if (values[j] != null && (types[i].isPrimitive() ? t == types[i]
                        : !t.isPrimitive() && types[i].isAssignableFrom(t)))
                    candidates.add(j);
            }
            if (!candidates.isEmpty()) {
                inputs[i] = candidates.get(random.nextInt(candidates.size()));
            } else if (!types[i].isPrimitive()) {
                // A reference input with no candidate gets a fresh null declaration.
                result = result.extend(new PrimitiveOrStringOrNullDeclaration(types[i], null), new int[0]);
                inputs[i] = result.size() - 1;
            } else {
                // A primitive input with no candidate cannot be filled, so the call is not made.
                return null;
            }
        }
        // inputs hold indices into result, which contains s followed by this call's declarations.
        return result.extend(st, inputs);
    }

    /**
     * s followed by an assertion on each observer of the walked object without parameters whose
     * value a second run of the whole sequence confirms.
     */
    private static Sequence observe(Sequence s, Object[] values, int walked, Class<?> c,
            PurityInfo purity) {
        // A walked object whose declared type is not the modelled class gets no assertions.
        if (!c.isAssignableFrom(s.getDeclaredType(walked)))
            return s;
        for (Method m : purity.getObservers(c)) {
            // Only observers without parameters that return a value and are not omitted give an
            // assertion.
            if (m.getParameterTypes().length > 0 || m.getReturnType() == void.class || omitted(m.getName()))
                continue;
            MethodCall call = (MethodCall) MethodCall.getTransformer(m, Collections.<TypeConstraint>emptyList());
            try {
                // The value comes from the object of the first run.
                Object value = call.execute(new Object[] { values[walked] });
                Sequence checked = s.extend(new ObserverAssertion(call, value), new int[] { walked });
                // The whole sequence, including the assertions kept so far, runs again from
                // scratch. The assertion is kept only if that run does not throw, so a value that
                // differs between runs gives no assertion.
                if (run(checked) != null)
                    s = checked;
            } catch (Throwable e) {
                // An observer that throws gives no assertion.
            }
        }
        return s;
    }
}
