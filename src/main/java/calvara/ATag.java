/*
 * A small class with one int field and two empty package-private methods, extended by BTag.
 */
package calvara;

class ATag {

  int a;

  void m1() {}

  void m2() {}
}
