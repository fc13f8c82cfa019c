package joe.statements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import joe.statement.constraints.TypeConstraint;

/**
 * The calls a generator may draw: the public constructors of the concrete classes and the public
 * methods the classes declare, in signature order.
 */
public class StatementCollection {

    private final List<Statement> statements;

    public StatementCollection(List<Class<?>> classes) {
        List<TypeConstraint> none = Collections.emptyList();
        statements = new ArrayList<Statement>();
        for (Class<?> c : classes) {
            // Abstract classes give no constructor calls, but their public methods are still
            // drawn.
            if (!Modifier.isAbstract(c.getModifiers())) {
                for (Constructor<?> ctor : c.getConstructors())
                    statements.add(ConstructorCall.getTransformer(ctor, none));
            }
            // getDeclaredMethods leaves out inherited methods. Synthetic ones, such as bridge
            // methods, are skipped.
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isPublic(m.getModifiers()) && !m.isSynthetic())
                    statements.add(MethodCall.getTransformer(m, none));
            }
        }
        // Reflection gives members in no fixed order; sorting keeps runs repeatable.
        Collections.sort(statements, Comparator.comparing(Statement::toString));
    }

    /**
     * A collection over the same statements as base.
     */
    protected StatementCollection(StatementCollection base) {
        // Shares the list rather than copying it; nothing here changes it after construction.
        this.statements = base.statements;
    }

    public List<Statement> getStatements() {
        return Collections.unmodifiableList(statements);
    }

    /**
     * Weight of a statement when drawing by weight; 1 here.
     */
    protected int getWeight(Statement s) {
        return 1;
    }

    /**
     * A random statement: in proportion to getWeight when weighted, else uniformly. Null when the
     * collection is empty.
     */
    public Statement choose(Random random, boolean weighted) {
        if (statements.isEmpty()) return null;
        if (!weighted) return statements.get(random.nextInt(statements.size()));
        // Summed in a long to avoid int overflow. e.g. weights 1 and 3: r is 0 to 3, 0 picks the
        // first and 1 to 3 the second. The last return covers all-zero weights.
        long total = 0;
        for (Statement s : statements) total += getWeight(s);
        long r = (long) (random.nextDouble() * total);
        for (Statement s : statements) {
            r -= getWeight(s);
            if (r < 0) return s;
        }
        return statements.get(statements.size() - 1);
    }
}
