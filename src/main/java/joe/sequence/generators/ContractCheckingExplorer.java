package joe.sequence.generators;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import joe.main.GenErrorRevealingTests;
import joe.sequence.Sequence;
import joe.statements.ConstructorCall;
import joe.statements.MethodCall;
import joe.statements.PrimitiveOrStringOrNullDeclaration;
import joe.statements.Statement;
import joe.statements.StatementCollection;

/**
 * Grows random call sequences over the public constructors and methods of the given classes. Each
 * round draws a statement, extends a sequence kept earlier (or the empty one) with it, choosing
 * its inputs among earlier values or fresh literals, and runs the result.
 */
public class ContractCheckingExplorer {

    /** Longest sequence that is still extended. */
    private static final int MAX_LENGTH = 30;

    /** Literals for primitive, boxed and string inputs. */
    private static final Map<Class<?>, Object[]> POOL = new HashMap<Class<?>, Object[]>();

    static {
        // Boxed types share their primitive's literals, so the pool never gives null.
        pool(int.class, Integer.class, -1, 0, 1, 2, 10);
        pool(long.class, Long.class, -1L, 0L, 1L, 10L);
        pool(short.class, Short.class, (short) -1, (short) 0, (short) 1);
        pool(byte.class, Byte.class, (byte) -1, (byte) 0, (byte) 1);
        pool(char.class, Character.class, 'a', 'z', ' ');
        pool(boolean.class, Boolean.class, true, false);
        pool(double.class, Double.class, -1.0, 0.0, 1.0, 2.5);
        pool(float.class, Float.class, -1.0f, 0.0f, 1.0f, 2.5f);
        pool(String.class, String.class, "", "a", "hello");
    }

    private static void pool(Class<?> type, Class<?> boxed, Object... values) {
        POOL.put(type, values);
        POOL.put(boxed, values);
    }

    /**
     * Keeps only sequences that end normally. The explorer keeps no other kind; JoeExecution sets
     * it.
     */
    public boolean onlyNormal = true;

    /** Whether an input with no earlier value and no literal may be null. */
    public boolean use_null_if_no_other_choice = false;

    /** The statements drawn from; callers may replace it, e.g. by a weighted one. */
    public StatementCollection statements;

    private final long timeLimitMillis;
    private final int maxTests;
    /**
     * The seed is fixed, so the same random choices repeat from run to run.
     */
    private final Random random = new Random(0);

    /** Sequences that ended normally, and the values their steps gave. */
    private final Set<Sequence> normal = new LinkedHashSet<Sequence>();
    private final List<Sequence> normalList = new ArrayList<Sequence>();
    private final List<Object[]> normalValues = new ArrayList<Object[]>();

    public ContractCheckingExplorer(List<Class<?>> classes, long timeLimitMillis, int maxTests) {
        this.statements = new StatementCollection(classes);
        this.timeLimitMillis = timeLimitMillis;
        this.maxTests = maxTests;
    }

    /**
     * Generates until maxTests normal sequences exist or the time limit passes.
     */
    public void explore() {
        long end = System.currentTimeMillis() + timeLimitMillis;
        while (normal.size() < maxTests && System.currentTimeMillis() < end) {
            Statement s = statements.choose(random, GenErrorRevealingTests.weighted_inputs);
            if (s == null) return;
            // The index ranges from 0 to size(). The top value stands for the empty sequence, so
            // with 3 kept sequences the empty one is drawn 1 time in 4.
            int b = random.nextInt(normalList.size() + 1);
            Sequence base = b == normalList.size() ? new Sequence() : normalList.get(b);
            // A skipped round adds nothing, but the time limit still ends the loop.
            if (base.size() >= MAX_LENGTH) continue;
            Object[] baseValues = b == normalList.size() ? new Object[0] : normalValues.get(b);
            Sequence extended = extend(base, baseValues, s);
            // Sequence equality compares values, so a duplicate is neither run nor kept.
            if (extended == null || normal.contains(extended)) continue;
            Object[] values = new Object[extended.size()];
            // values is kept in step order, so later rounds can see which outputs were null.
            if (extended.execute(values) == null) {
                normal.add(extended);
                normalList.add(extended);
                normalValues.add(values);
            }
        }
    }

    /**
     * base followed by s, with literal steps added for fresh inputs; null when an input has no
     * choice.
     */
    private Sequence extend(Sequence base, Object[] baseValues, Statement s) {
        Class<?>[] types = s.getInputTypes();
        int[] inputs = new int[types.length];
        Sequence result = base;
        boolean hasReceiver = s instanceof MethodCall
            && !Modifier.isStatic(((MethodCall) s).getMethod().getModifiers())
            || s instanceof ConstructorCall && ((ConstructorCall) s).hasEnclosingInstance();
        for (int i = 0; i < types.length; i++) {
            // A parameter whose type the written code could not name makes the statement unusable.
            if (!Sequence.canName(types[i])) return null;
            // The receiver of an instance method, and the enclosing instance of an inner class, is
            // never null, so only non-null values qualify.
            boolean receiver = i == 0 && hasReceiver;
            List<Integer> candidates = new ArrayList<Integer>();
            for (int j = 0; j < base.size(); j++) {
                Class<?> t = base.getDeclaredType(j);
                // A primitive parameter takes only a step of exactly that type, so an int step
                // never feeds a long parameter. void.class counts as primitive, so steps with no
                // output never fit. A step declared as Object fits only parameters that accept
                // Object.
                boolean fits = types[i].isPrimitive() ? t == types[i]
                        : !t.isPrimitive() && types[i].isAssignableFrom(t);
                // Only steps of base are candidates. Literals added in this call are used by the
                // parameter they were made for.
                if (fits && !(receiver && baseValues[j] == null)) candidates.add(j);
            }
            Object[] literals = POOL.get(types[i]);
            // With no candidate, a pooled type always takes a literal. With candidates, a coin
            // chooses between a literal and a candidate.
            if (literals != null && (candidates.isEmpty() || random.nextBoolean())) {
                result = result.extend(new PrimitiveOrStringOrNullDeclaration(types[i],
                        literals[random.nextInt(literals.length)]), new int[0]);
                inputs[i] = result.size() - 1;
            } else if (!candidates.isEmpty()) {
                inputs[i] = candidates.get(random.nextInt(candidates.size()));
            } else if (!receiver && types[i].isAssignableFrom(String.class)) {
                Object[] strings = POOL.get(String.class);
                result = result.extend(new PrimitiveOrStringOrNullDeclaration(String.class,
                        strings[random.nextInt(strings.length)]), new int[0]);
                inputs[i] = result.size() - 1;
            } else if (!receiver && use_null_if_no_other_choice) {
                result = result.extend(new PrimitiveOrStringOrNullDeclaration(types[i], null), new int[0]);
                inputs[i] = result.size() - 1;
            } else {
                return null;
            }
        }
        // The appended indices stay valid, because extend only appends steps after those of base.
        return result.extend(s, inputs);
    }

    /**
     * The sequences that ended normally, in the order they were found.
     */
    public List<Sequence> getNormal() {
        // A copy, so callers cannot change the explorer's list.
        return new ArrayList<Sequence>(normalList);
    }
}
