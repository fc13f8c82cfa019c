package calvara.purity.callgraph.sample;

/**
 * Sample for the static analyses: write changes its argument, pass hands its argument to write,
 * read only reads its argument, count writes a static field and countTwice calls count.
 */
public class Box {
    public Object f;
    static int counter;

    public static void write(Box b) {
        b.f = null;
    }

    public static void pass(Box b) {
        // pass writes nothing itself, so seeding alone leaves its parameter unmarked and only
        // propagation from write flags it.
        write(b);
    }

    public static Object read(Box b) {
        return b.f;
    }

    public static void count() {
        counter++;
    }

    public static void countTwice() {
        count();
        count();
    }
}
