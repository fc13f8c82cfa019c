// Stand-in for the utilMDE library's Options: only the members Calvara calls.
package utilMDE;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets the {@link Option} fields of classes (static fields) or objects (instance fields) from
 * command-line arguments of the form {@code --name=value}, where name is the field's name. A
 * boolean option may also be given as a bare {@code --name}, meaning true. Supported field
 * types: boolean, int, long, double (and their wrappers), String and File.
 */
public class Options {
    /** The option fields by name, each with the object it belongs to (null for static fields). */
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    private final Map<String, Object> targets = new LinkedHashMap<String, Object>();

    /**
     * Each config is either a Class, whose static option fields are used, or an object, whose
     * instance option fields are used (private ones too). Classes are not instantiated.
     */
    public Options(Object... configs) {
        for (Object config : configs) {
            boolean isClass = config instanceof Class;
            Class<?> c = isClass ? (Class<?>) config : config.getClass();
            for (Field f : c.getDeclaredFields()) {
                if (f.getAnnotation(Option.class) == null
                        || Modifier.isStatic(f.getModifiers()) != isClass) {
                    continue;
                }
                f.setAccessible(true);
                fields.put(f.getName(), f);
                targets.put(f.getName(), isClass ? null : config);
            }
        }
    }

    /**
     * Parses the whitespace-separated arguments in args; returns the arguments that are not
     * options.
     */
    public String[] parse(String args) throws ArgException {
        String trimmed = args.trim();
        return parse(trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+"));
    }

    /**
     * Sets the option fields from the arguments that start with {@code --}; returns the others,
     * in order.
     *
     * @throws ArgException on an unknown option or a value of the wrong form
     */
    public String[] parse(String[] args) throws ArgException {
        List<String> rest = new ArrayList<String>();
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                rest.add(arg);
                continue;
            }
            int eq = arg.indexOf('=');
            String name = eq < 0 ? arg.substring(2) : arg.substring(2, eq);
            Field f = fields.get(name);
            if (f == null) {
                throw new ArgException("unknown option " + arg);
            }
            Class<?> type = f.getType();
            boolean isBoolean = type == boolean.class || type == Boolean.class;
            if (eq < 0 && !isBoolean) {
                throw new ArgException("option --" + name + " needs a value");
            }
            String value = eq < 0 ? "true" : arg.substring(eq + 1);
            try {
                f.set(targets.get(name), convert(type, value));
            } catch (IllegalArgumentException e) {
                throw new ArgException("bad value for option --" + name + ": " + value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return rest.toArray(new String[rest.size()]);
    }

    private static Object convert(Class<?> type, String value) {
        if (type == boolean.class || type == Boolean.class) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(value);
            }
            return Boolean.valueOf(value);
        }
        if (type == int.class || type == Integer.class) return Integer.valueOf(value);
        if (type == long.class || type == Long.class) return Long.valueOf(value);
        if (type == double.class || type == Double.class) return Double.valueOf(value);
        if (type == String.class) return value;
        if (type == File.class) return new File(value);
        throw new IllegalArgumentException("unsupported option type " + type.getName());
    }

    /**
     * Like {@link #parse(String[])}, but on a bad option prints the error and the usage and
     * exits with status 1.
     */
    public String[] parse_and_usage(String[] args) {
        try {
            return parse(args);
        } catch (ArgException e) {
            print_usage(e.getMessage());
            System.exit(1);
            return null;
        }
    }

    /**
     * Prints the message, then one line per option, to standard error.
     */
    public void print_usage(String message) {
        System.err.println(message);
        for (Map.Entry<String, Field> e : fields.entrySet()) {
            System.err.println("--" + e.getKey() + "=<" + e.getValue().getType().getSimpleName()
                    + ">  " + e.getValue().getAnnotation(Option.class).value());
        }
    }

    /**
     * Same as {@link #print_usage(String)}. The message is printed as given, not used as a
     * format, so a '%' in it is harmless; callers pass the command line as args, which is not
     * printed.
     */
    public void print_usage(String message, Object... args) {
        // Unlike the library's print_usage, which uses the message as a printf format filled from
        // args, this stub prints the message as given and ignores args.
        print_usage(message);
    }

    /**
     * A bad command-line option.
     */
    public static class ArgException extends Exception {
        private static final long serialVersionUID = 1L;

        public ArgException(String message) {
            super(message);
        }
    }
}
