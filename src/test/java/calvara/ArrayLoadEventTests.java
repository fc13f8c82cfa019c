/*
 * Checks that an ARRAYLOAD trace line parses into an ArrayLoadEvent. The line gives the array
 * instance as id and type descriptor, the index in brackets, and then the loaded value. The two
 * tests differ only in whether that value is an object or null.
 */
package calvara;

import junit.framework.TestCase;

import calvara.events.ArrayLoadEvent;
import calvara.events.Event;

import ps1.RatTerm;

public class ArrayLoadEventTests extends TestCase {
  
  public void test1() throws Exception {
    String line = "ARRAYLOAD #1:[Lps1.RatTerm; [2] #2:ps1.RatTerm";
    Event ev = Event.createFromTraceLine(line);
    assertTrue(ev instanceof ArrayLoadEvent);
    ArrayLoadEvent event = (ArrayLoadEvent) ev;
    assertEquals(RatTerm[].class, event.getArray().getTypeInfo());
    assertEquals(2, event.getIndex());
    assertEquals(RatTerm.class, event.getLoadedValue().getTypeInfo());
  }

  public void test2() throws Exception {
    // Even with a null value, the loaded value still has RatTerm as its type, the element type of
    // the array, and isNull reports it.
    String line = "ARRAYLOAD #1:[Lps1.RatTerm; [2] null";
    Event ev = Event.createFromTraceLine(line);
    assertTrue(ev instanceof ArrayLoadEvent);
    ArrayLoadEvent event = (ArrayLoadEvent) ev;
    assertEquals(RatTerm[].class, event.getArray().getTypeInfo());
    assertEquals(2, event.getIndex());
    assertEquals(RatTerm.class, event.getLoadedValue().getTypeInfo());
    assertTrue(event.getLoadedValue().isNull());
  }

}
