package joe.statements;

import java.util.Objects;

/**
 * A check that an observer call gives a recorded value: its inputs are the observer call's
 * inputs, and it fails with an AssertionError when the call returns anything else. Its code is
 * a JUnit assertEquals.
 */
public final class ObserverAssertion extends Statement {

    private static final long serialVersionUID = 1L;

    private final MethodCall observer;

    /** Primitive (boxed) or string value the observer returned. */
    private final Object expected;

    public ObserverAssertion(MethodCall observer, Object expected) {
        // Shares the observer's inputs and so its constraints.
        super(observer.getConstraints());
        this.observer = observer;
        this.expected = expected;
    }

    @Override
    public Class<?>[] getInputTypes() {
        return observer.getInputTypes();
    }

    @Override
    public Class<?> getOutputType() {
        return void.class;
    }

    @Override
    public Object execute(Object[] inputs) throws Throwable {
        // Compares boxed values with equals, so a NaN result matches a NaN expected.
        Object actual = observer.execute(inputs);
        if (!Objects.equals(expected, actual))
            throw new AssertionError(observer + " returned " + actual + ", not " + expected);
        return null;
    }

    @Override
    public String toCode(String[] inputs) {
        Class<?> t = observer.getOutputType();
        // assertEquals on double and float takes a tolerance.
        String delta = t == double.class ? ", 0.0" : t == float.class ? ", 0.0f" : "";
        return "org.junit.Assert.assertEquals(" + expectedCode() + ", " + observer.toCode(inputs)
            + delta + ")";
    }

    private String expectedCode() {
        // Written with the observer's return type, so a long result 5 becomes 5L and null becomes
        // a cast null.
        return new PrimitiveOrStringOrNullDeclaration(observer.getOutputType(), expected).toCode(null);
    }

    @Override
    public String toString() {
        return observer + " == " + expectedCode();
    }
}
