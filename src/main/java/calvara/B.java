/*
 * Creates an A in m1, calls foo, bar and then blah on it, and returns it.
 */
package calvara;

class B  {
  A a;

  public B() { 
  }

  public A m1() {
    A a = new A();
    m2(a);
    m3();
    m4(a);
    return a;
  }

  public void m2(A a) {
    a.foo();
    a.bar();
  }
  public void m3() {
  }

  public void m4(A a) {
    a.blah();
  }

}
