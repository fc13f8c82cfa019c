/*
 * Interface extending IA with one more method b, so implementors must supply both.
 */
package calvara;

interface IB extends IA {
  public void b();
}
