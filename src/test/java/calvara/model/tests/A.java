package calvara.model.tests;

/**
 * Test fixture: the class the model tests' traces construct and call.
 */
public class A {

    /**
     * The bodies are empty; only these signatures need to match the trace strings.
     */
    public A() {
    }

    public A(int i, int j, int k) {
    }

    public A(String s) {
    }

    public void a1(B b) {
    }

    public void m4() {
    }

    public void m5() {
    }

    public void m6() {
    }
}
