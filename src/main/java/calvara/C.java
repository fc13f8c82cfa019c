/*
 * Entry point that gets an A from B.m1, then calls foo and blah on it again.
 */
package calvara;

class C {
  public static void main(String args[]) {
    B b = new B();
    A a = b.m1();
    a.foo();
    b.m4(a);
  }
}
