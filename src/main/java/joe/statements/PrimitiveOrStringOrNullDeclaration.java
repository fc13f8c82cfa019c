/*
 * Models a literal statement with no inputs. execute returns the stored value, and toCode renders
 * that value as Java source that reads back as the same value and type.
 */
package joe.statements;

import java.util.Collections;

import joe.statement.constraints.TypeConstraint;

/**
 * A literal: a primitive, boxed primitive or string value, or null, declared with a given type.
 */
public final class PrimitiveOrStringOrNullDeclaration extends Statement {

    private static final long serialVersionUID = 1L;

    private final Class<?> type;
    private final Object value;

    public PrimitiveOrStringOrNullDeclaration(Class<?> type, Object value) {
        super(Collections.<TypeConstraint>emptyList());
        this.type = type;
        this.value = value;
    }

    @Override
    public Class<?>[] getInputTypes() {
        return new Class<?>[0];
    }

    @Override
    public Class<?> getOutputType() {
        return type;
    }

    @Override
    public Object execute(Object[] inputs) {
        return value;
    }

    @Override
    public String toCode(String[] inputs) {
        // Null is cast to the declared type, e.g. (java.lang.String) null, so the literal keeps
        // that type.
        if (value == null) return "(" + sourceName(type) + ") null";
        if (value instanceof String) return quote((String) value, '"');
        if (value instanceof Character) return quote(value.toString(), '\'');
        // NaN and the infinities have no literal form, so they become the named constants. A Float
        // is widened to double for the test, which keeps NaN and the sign.
        if ((value instanceof Double || value instanceof Float) && !Double.isFinite(((Number) value).doubleValue())) {
            double d = ((Number) value).doubleValue();
            return (value instanceof Float ? "Float." : "Double.")
                    + (Double.isNaN(d) ? "NaN" : d > 0 ? "POSITIVE_INFINITY" : "NEGATIVE_INFINITY");
        }
        if (value instanceof Long) return value + "L";
        if (value instanceof Float) return value + "f";
        // Byte and Short need a cast because a bare number would be typed int; e.g. Byte 5 gives
        // (byte) 5.
        if (value instanceof Byte) return "(byte) " + value;
        if (value instanceof Short) return "(short) " + value;
        return value.toString();
    }

    private static String quote(String s, char q) {
        StringBuilder b = new StringBuilder().append(q);
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == q) b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < ' ') b.append(String.format("\\%03o", (int) c)); // javac reads \\u escapes before the literal
            else if (c > '~') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append(q).toString();
    }

    @Override
    public String toString() {
        return sourceName(type) + " " + toCode(null);
    }
}
