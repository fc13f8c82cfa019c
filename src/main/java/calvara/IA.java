/*
 * Interface that declares a single no-argument method named a.
 */
package calvara;

interface IA {
  public void a();
}
