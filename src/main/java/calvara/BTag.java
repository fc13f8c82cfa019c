/*
 * Subclass of ATag that adds an int field and overrides m1 with an empty body.
 */
package calvara;

class BTag extends ATag {
  int b;

  @Override
  void m1() {
  }
}
