package joe.sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import joe.reflectionexecution.JoeSecurityManager;
import joe.statements.Statement;
import joe.util.Reflection;

/**
 * A straight-line sequence of statements. Step i has variable v<i>; its inputs are indices of
 * earlier steps. Sequences are immutable values.
 */
public final class Sequence {

    private final List<Statement> statements;
    /**
     * inputs.get(i) holds indices of steps before i only.
     */
    private final List<int[]> inputs;

    public Sequence() {
        this(Collections.<Statement>emptyList(), Collections.<int[]>emptyList());
    }

    private Sequence(List<Statement> statements, List<int[]> inputs) {
        this.statements = statements;
        this.inputs = inputs;
    }

    /**
     * This sequence followed by s on the outputs of the given earlier steps.
     */
    public Sequence extend(Statement s, int[] stepInputs) {
        // Each index must be below size(), so a step can use only earlier steps and no cycle can
        // form.
        if (stepInputs.length != s.getInputTypes().length)
            throw new IllegalArgumentException("Wrong number of inputs for " + s);
        for (int i : stepInputs) {
            if (i < 0 || i >= size()) throw new IllegalArgumentException("No step " + i);
        }
        // The copies leave this sequence unchanged. The clone keeps later changes to the caller's
        // array out, at the cost of copying the whole sequence on every extend.
        List<Statement> st = new ArrayList<Statement>(statements);
        List<int[]> in = new ArrayList<int[]>(inputs);
        st.add(s);
        in.add(stepInputs.clone());
        return new Sequence(st, in);
    }

    public int size() {
        return statements.size();
    }

    /**
     * Type of variable v<i> in the written code: the statement's output type when code in the
     * default package can name it, else Object; void.class when the step has no output.
     */
    public Class<?> getDeclaredType(int i) {
        Class<?> t = statements.get(i).getOutputType();
        return canName(t) ? t : Object.class;
    }

    /**
     * Whether code in the default package can name type t.
     */
    public static boolean canName(Class<?> t) {
        while (t.isArray()) t = t.getComponentType();
        return t.isPrimitive() || Reflection.isVisible(t);
    }

    /**
     * Runs the steps in order, storing each output in values (length at least size()). Returns
     * the first throwable and stops there, or null when every step ends normally. While it runs, an
     * installed JoeSecurityManager is ON.
     */
    @SuppressWarnings("removal")
    public Throwable execute(Object[] values) {
        // The previous status is restored in finally, also when a step throws or returns early.
        SecurityManager sm = System.getSecurityManager();
        JoeSecurityManager joe = sm instanceof JoeSecurityManager ? (JoeSecurityManager) sm : null;
        JoeSecurityManager.Status old = joe == null ? null : joe.status;
        if (joe != null) joe.status = JoeSecurityManager.Status.ON;
        try {
            for (int i = 0; i < size(); i++) {
                int[] in = inputs.get(i);
                Object[] args = new Object[in.length];
                // values must already hold the outputs of the earlier steps named here.
                for (int j = 0; j < in.length; j++) args[j] = values[in[j]];
                try {
                    values[i] = statements.get(i).execute(args);
                } catch (Throwable t) {
                    // The steps after a failing one do not run, and their slots in values keep
                    // what they held.
                    return t;
                }
            }
            return null;
        } finally {
            if (joe != null) joe.status = old;
        }
    }

    /**
     * Java statements, one per line, each preceded by indent.
     */
    public String toCode(String indent) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            int[] in = inputs.get(i);
            String[] names = new String[in.length];
            for (int j = 0; j < in.length; j++) names[j] = "v" + in[j];
            b.append(indent);
            Class<?> t = getDeclaredType(i);
            // A step with no output declares no variable, so the names v<i> can skip numbers.
            if (t != void.class) b.append(Statement.sourceName(t)).append(" v").append(i).append(" = ");
            b.append(statements.get(i).toCode(names)).append(";\n");
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Sequence)) return false;
        Sequence other = (Sequence) o;
        if (!statements.equals(other.statements)) return false;
        // Equal statement lists have equal sizes, so other.inputs has every index i.
        for (int i = 0; i < size(); i++) {
            if (!Arrays.equals(inputs.get(i), other.inputs.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = statements.hashCode();
        // Arrays.hashCode hashes the contents, matching the Arrays.equals in equals.
        for (int[] in : inputs) h = h * 31 + Arrays.hashCode(in);
        return h;
    }
}
