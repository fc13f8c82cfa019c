/*
 * Checks that an ARRAYSTORE trace line parses into an ArrayStoreEvent. The line gives the array as
 * id and type descriptor, the bracketed index, and then the stored value. The second test covers a
 * stored null.
 */
package calvara;

import junit.framework.TestCase;

import calvara.events.ArrayStoreEvent;
import calvara.events.Event;

import ps1.RatTerm;

public class ArrayStoreEventTests extends TestCase {
  
  public void test1() throws Exception {
    String line = "ARRAYSTORE #1:[Lps1.RatTerm; [2] #2:ps1.RatTerm";
    Event ev = Event.createFromTraceLine(line);
    assertTrue(ev instanceof ArrayStoreEvent);
    ArrayStoreEvent event = (ArrayStoreEvent) ev;
    assertEquals(RatTerm[].class, event.getArray().getTypeInfo());
    assertEquals(2, event.getIndex());
    assertEquals(RatTerm.class, event.getStoredValue().getTypeInfo());
  }

  public void test2() throws Exception {
    // A stored null still has type RatTerm, the element type of the RatTerm[] array, with isNull
    // set.
    String line = "ARRAYSTORE #1:[Lps1.RatTerm; [2] null";
    Event ev = Event.createFromTraceLine(line);
    assertTrue(ev instanceof ArrayStoreEvent);
    ArrayStoreEvent event = (ArrayStoreEvent) ev;
    assertEquals(RatTerm[].class, event.getArray().getTypeInfo());
    assertEquals(2, event.getIndex());
    assertEquals(RatTerm.class, event.getStoredValue().getTypeInfo());
    assertTrue(event.getStoredValue().isNull());
  }

}
