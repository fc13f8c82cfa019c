package sample;

/**
 * Sample class for the generator: get only reads its receiver, copyTo changes its argument, and exit
 * would end the JVM.
 */
public class Cell {
    private int value;

    public Cell(int value) { this.value = value; }
    public int get() { return value; }
    /**
     * Writes only other, never this; a null other throws NullPointerException.
     */
    public void copyTo(Cell other) { other.value = value; }
    /**
     * Ends the JVM with status 3 and never returns.
     */
    public static void exit() { System.exit(3); }
}
