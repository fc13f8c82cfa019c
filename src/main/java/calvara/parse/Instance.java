package calvara.parse;

import java.io.Serializable;

import joe.util.Reflection;

import purity.GlobalObject;

/**
 * A value as a trace shows it: an object #id:type, a primitive value:type, a string
 * "text":java.lang.String, null, or #0:uninit (the object under construction). Value object:
 * equal UID, type and nullness give equal instances.
 */
public final class Instance implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stands for the static state of the program.
     */
    private static final Instance global = new Instance("global", null, GlobalObject.class, false);

    private final String text;
    private final Object uid;
    private final Class<?> type;
    private final boolean isNull;

    private Instance(String text, Object uid, Class<?> type, boolean isNull) {
        this.text = text;
        this.uid = uid;
        this.type = type;
        this.isNull = isNull;
    }

    /**
     * Reads an instance from its trace text.
     *
     * @param declaredType the type of null and of #0:uninit, which the text does not give.
     */
    public static Instance getInstance(String text, Class<?> declaredType) {
        if (text.equals("null"))
            return new Instance(text, null, declaredType, true);
        if (text.startsWith("#")) {
            // Example: "#12:java.util.ArrayList" gives UID 12 and type java.util.ArrayList.
            int colon = text.indexOf(':');
            String typeName = text.substring(colon + 1);
            // The object under construction has no identity yet, so it has no UID.
            if (typeName.equals("uninit"))
                return new Instance(text, null, declaredType, false);
            return new Instance(text, Integer.valueOf(text.substring(1, colon)), Reflection.classForName(typeName), false);
        }
        // The last colon is used because a quoted string value may itself contain colons:
        // "\"a:b\":java.lang.String" keeps "\"a:b\"" as the value.
        int colon = text.lastIndexOf(':');
        Class<?> type = Reflection.classForName(text.substring(colon + 1));
        String value = text.substring(0, colon);
        if (value.startsWith("\"")) {
            // a char is written quoted as a string is
            String unescaped = unescape(value.substring(1, value.length() - 1));
            return new Instance(text, type == char.class ? (Object) unescaped.charAt(0) : unescaped, type, false);
        }
        return new Instance(text, box(value, type), type, false);
    }

    /**
     * @return the instance that stands for the static state; always the same one.
     */
    public static Instance getGlobal() {
        return global;
    }

    /**
     * A char reaches this only when unquoted, and then it throws like any type not listed.
     */
    private static Object box(String value, Class<?> type) {
        if (type == int.class) return Integer.valueOf(value);
        if (type == long.class) return Long.valueOf(value);
        if (type == double.class) return Double.valueOf(value);
        if (type == float.class) return Float.valueOf(value);
        if (type == boolean.class) return Boolean.valueOf(value);
        if (type == short.class) return Short.valueOf(value);
        if (type == byte.class) return Byte.valueOf(value);
        throw new IllegalArgumentException("Not a primitive value: " + value + ":" + type.getName());
    }

    private static String unescape(String s) {
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // \n, \r and \t become control characters. Any other escaped character stands for
            // itself (\\ gives \), and a trailing lone backslash is kept.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * @return the type the text names; for null and #0:uninit the declared type.
     */
    public Class<?> getTypeInfo() {
        return type;
    }

    /**
     * @return the Integer id of an object, the boxed value of a primitive, the text of a string;
     * null for null, #0:uninit and the global instance.
     */
    public Object getUID() {
        return uid;
    }

    public boolean isNull() {
        return isNull;
    }

    /**
     * @return true if the type is primitive or String (a null String included).
     */
    public boolean isPrimitiveOrString() {
        // type is null only when null or #0:uninit was read with a null declared type.
        return type != null && (type.isPrimitive() || type == String.class);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Instance))
            return false;
        Instance other = (Instance) o;
        // The text is not compared, so two readings of the same object with the same type are
        // equal. Nulls of one declared type are all equal.
        return isNull == other.isNull && type == other.type && (uid == null ? other.uid == null : uid.equals(other.uid));
    }

    @Override
    public int hashCode() {
        // Hashes the type by name. Equal types have equal names, so this agrees with equals.
        return (uid == null ? 0 : uid.hashCode()) * 31 + (type == null ? 0 : type.getName().hashCode());
    }

    @Override
    public String toString() {
        return text;
    }
}
