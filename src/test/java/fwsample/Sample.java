package fwsample;

/**
 * Sample program of the framework tests: set writes through its parameter, get only reads it and
 * main never calls never.
 */
public class Sample {
    private int value;

    public Sample(int value) {
        this.value = value;
    }

    public void set(Sample other) {
        // Writes through the parameter, unlike get, which only reads it.
        other.value = value;
    }

    public int get(Sample other) {
        return other.value + value;
    }

    public void never(Sample other) {
        other.value = 0;
    }

    public static void main(String[] args) {
        Sample a = new Sample(args.length);
        a.set(new Sample(2));
        // a is both receiver and argument, so get reads a single object twice.
        a.get(a);
    }
}
