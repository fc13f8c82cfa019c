package calvara.purity.callgraph.sample;

/**
 * Sample for the static analyses: write changes its argument, pass hands its argument to write,
 * and read only reads its argument.
 */
public class Box {
    public Object f;

    public static void write(Box b) {
        b.f = null;
    }

    public static void pass(Box b) {
        write(b);
    }

    public static Object read(Box b) {
        return b.f;
    }
}
