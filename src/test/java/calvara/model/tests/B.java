package calvara.model.tests;

/**
 * Test fixture: the second class of the model tests' traces.
 */
public class B {

    public B() {
    }

    public void m2(A a) {
    }

    public void m5() {
    }

    public void m6() {
    }

    public void m7() {
    }

    public void m8() {
    }

    /**
     * m9 and m10 mirror the call nesting and return value recorded in testReturnValue's trace.
     */
    public A m9() {
        A a = m10();
        a.m5();
        return a;
    }

    public A m10() {
        A a = new A();
        a.m4();
        return a;
    }
}
