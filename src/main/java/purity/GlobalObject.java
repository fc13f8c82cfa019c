package purity;

/**
 * Stands for all static state: the online heap keeps one instance and treats every static field
 * write as a write to it.
 */
public class GlobalObject {

    /**
     * The class has no state; only the identity of the single instance matters.
     */
    public GlobalObject() {
    }
}
