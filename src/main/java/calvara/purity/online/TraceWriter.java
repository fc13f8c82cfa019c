package calvara.purity.online;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * Writes the events of the observed program as a text trace, one line per event, indented by
 * two spaces per open call.
 */
final class TraceWriter implements ITraceHandler {

    /**
     * Character is absent because value quotes it separately.
     */
    private static final Map<Class<?>, String> PRIMITIVES = Map.of(Boolean.class, "boolean", Byte.class, "byte",
            Short.class, "short", Integer.class, "int", Long.class, "long", Float.class, "float", Double.class,
            "double");

    private PrintStream out;

    /**
     * Whether the argument values of calls are written.
     */
    private boolean parameterize = true;

    /**
     * Number of open calls.
     */
    private int depth = 0;

    private boolean stopped = false;

    public void setOutputFileName(String name) {
        try {
            // 64 KiB buffer without autoflush: the trace is complete only once stop closes the
            // stream.
            setTraceFile(new PrintStream(new BufferedOutputStream(new FileOutputStream(name), 1 << 16), false,
                    "UTF-8"));
        } catch (FileNotFoundException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException("Cannot write the trace to " + name, e);
        }
    }

    public void setTraceFile(PrintStream newPrintStream) {
        out = newPrintStream;
    }

    public void setParameterize(boolean b) {
        parameterize = b;
    }

    public int enter(int id, Object base, Object[] args, String desc) {
        if (stopped)
            return depth;
        // Collected ids are written before the ENTER line, at the current depth, and then cleared
        // so each is reported once.
        synchronized (PurityRuntime.removed) {
            for (Integer removedId : PurityRuntime.removed)
                line("GC #" + removedId);
            PurityRuntime.removed.clear();
        }
        // the receiver of a constructor is not built yet
        String receiver = desc.startsWith("static ") ? "" : desc.contains(".<init>(") ? "#0:uninit " : value(base) + " ";
        line("ENTER " + receiver + call(desc, args, PurityRuntime.VOID, id));
        // The depth before the increment is the indentation of this entry. trace gets it back to
        // close the call.
        return depth++;
    }

    public void trace(Object result, Object thiz, Object[] args, String desc, int enter_indent, int id) {
        if (stopped)
            return;
        // calls left by an exception have no exit: their entries are closed here
        depth = enter_indent;
        String receiver = desc.startsWith("static ") ? "" : value(thiz) + " ";
        line("EXIT " + receiver + call(desc, args, result, id));
    }

    private String call(String desc, Object[] args, Object result, int id) {
        StringBuilder text = new StringBuilder(desc);
        if (parameterize)
            for (Object arg : args)
                text.append(' ').append(value(arg));
        // VOID is compared by identity. enter passes it, so ENTER lines never carry "=".
        if (result != PurityRuntime.VOID)
            text.append(" =").append(value(result));
        // The call id in brackets pairs each ENTER line with its EXIT line.
        return text.append(" [").append(id).append(']').toString();
    }

    public void getfield(Object val, Object base, String desc) {
        if (!stopped)
            line("READ " + desc + " " + value(base) + " " + value(val));
    }

    public void putfield(Object base, Object value, String name) {
        if (!stopped)
            line("WRITE " + name + " " + value(base) + " " + value(value));
    }

    public void putstatic(Object value, String desc) {
        if (!stopped)
            line("WRITE " + desc + " static " + value(value));
    }

    public void arrayload(Object val, int idx, Object array) {
        if (!stopped)
            line("ARRAYLOAD " + value(array) + " [" + idx + "] " + value(val));
    }

    public void arraystore(Object array, int idx, Object val) {
        if (!stopped)
            line("ARRAYSTORE " + value(array) + " [" + idx + "] " + value(val));
    }

    public void stop() {
        stopped = true;
        out.close();
    }

    public void reset() {
        stopped = false;
    }

    private void line(String text) {
        // Two spaces per open call.
        for (int i = 0; i < depth; i++)
            out.print("  ");
        out.print(text);
        out.print('\n');
    }

    /**
     * The text of a value: null, a string literal, a primitive (boxed values count as primitives)
     * or an object with its id and class.
     */
    private static String value(Object v) {
        if (v == null)
            return "null";
        if (v instanceof String)
            return quoted((String) v) + ":java.lang.String";
        // a char is quoted as a string is, so that a space or line end stays in its token
        if (v instanceof Character)
            return quoted(v.toString()) + ":char";
        // The lookup is by exact class, so only the boxed primitive types match.
        String primitive = PRIMITIVES.get(v.getClass());
        if (primitive != null)
            return v + ":" + primitive;
        // a hidden class (of a lambda) cannot be found by its name: its interface stands for it
        Class<?> type = v.getClass();
        if (type.isHidden())
            type = type.getInterfaces().length > 0 ? type.getInterfaces()[0] : type.getSuperclass();
        // Giving an id here also counts as the object's first sight.
        return "#" + PurityRuntime.id(v) + ":" + type.getName();
    }

    private static String quoted(String s) {
        // The backslash is escaped first, so the escapes added after it are not doubled. For
        // example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\t", "\\t") + "\"";
    }
}
