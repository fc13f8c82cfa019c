/*
 * A plain class with a public no-argument constructor and three empty public methods.
 */
package calvara;

class A  {

  public A() { }

  public void foo() {} 

  public void bar() {}

  public void blah() {}

}
