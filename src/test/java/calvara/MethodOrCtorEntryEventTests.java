/*
 * Checks the parsing of ENTER and EXIT trace lines into method events, and the entry event's
 * matches test against an exit. The lines give static, the method signature, the arguments as
 * literal:type, an optional =return value on exits, and a bracketed number at the end.
 */
package calvara;

import junit.framework.TestCase;

import calvara.events.Event;
import calvara.events.MethodOrCtorEntryEvent;
import calvara.events.MethodOrCtorEvent;

public class MethodOrCtorEntryEventTests extends TestCase {

  public void test1() throws Exception {
    // An entry line carries no =value part, so getReturnValue is expected to be null.
    String entryLine = "ENTER static ps1.RatPoly.parse(java.lang.String) \"x^2-2*x+1\":java.lang.String [0]";
    Event entryEvent = Event.createFromTraceLine(entryLine);
    MethodOrCtorEntryEvent me = (MethodOrCtorEntryEvent) entryEvent;
    assertNull(me.getReturnValue());
  }
  
  public void test2() throws Exception {
    String entryLine = "ENTER static ps1.RatPoly.parse(java.lang.String) \"x^2-2*x+1\":java.lang.String [0]";
    Event entryEvent = Event.createFromTraceLine(entryLine);
    MethodOrCtorEntryEvent mentry = (MethodOrCtorEntryEvent) entryEvent;
    
    // This exit names a different method, gcd rather than parse, and has [3] instead of [0], so it
    // must not match the entry.
    String exitLine = "EXIT static ps1.RatNum.gcd(int,int) 0:int 1:int =1:int [3]";
    Event exitEvent = Event.createFromTraceLine(exitLine);
    MethodOrCtorEvent mexit = (MethodOrCtorEvent) exitEvent;
    assertTrue(! mentry.matches(mexit));
  }

  public void test3() throws Exception {
    String entryLine = "ENTER static ps1.RatPoly.parse(java.lang.String) \"x^2-2*x+1\":java.lang.String [0]";
    Event entryEvent = Event.createFromTraceLine(entryLine);
    MethodOrCtorEntryEvent mentry = (MethodOrCtorEntryEvent) entryEvent;
    
    // The exit shares the entry's method, argument and bracketed number, and adds the return value
    // =#77:ps1.RatPoly, so matches must accept it.
    String exitLine = "EXIT static ps1.RatPoly.parse(java.lang.String) \"x^2-2*x+1\":java.lang.String =#77:ps1.RatPoly [0]";
    Event exitEvent = Event.createFromTraceLine(exitLine);
    MethodOrCtorEvent mexit = (MethodOrCtorEvent) exitEvent;
    assertTrue(mentry.matches(mexit));
  }

}
