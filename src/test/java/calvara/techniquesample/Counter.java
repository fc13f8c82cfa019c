package calvara.techniquesample;

/**
 * Sample program of PurityFullTechniqueTests. Seeding finds that set writes its receiver, and
 * propagation that bump mutates its argument. Only the run shows that get mutates nothing, and
 * that bump mutates its receiver's state too, because main passes it the receiver's next.
 */
public class Counter {

    public int count;

    public Counter next;

    public void set(int c) {
        count = c;
    }

    public void bump(Counter other) {
        other.set(count + 1);
    }

    public int get(Counter other) {
        return other.count + count;
    }

    public static void main(String[] args) {
        Counter a = new Counter();
        a.next = new Counter();
        // Passing a's own next makes the write through other reach state reachable from the
        // receiver.
        a.bump(a.next);
        System.out.println(a.get(a.next));
    }
}
