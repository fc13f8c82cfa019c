/*
 * Checks that WRITE trace lines parse into FieldWriteEvents. These mirror the READ tests: the
 * field name turns into a reflective Field, followed by the receiver and the written value. The
 * four cases cover a primitive literal, an object reference, null and an array, and each checks
 * the type and nullness of the receiver and the value.
 */
package calvara;

import java.lang.reflect.Field;

import junit.framework.TestCase;

import calvara.events.Event;
import calvara.events.FieldWriteEvent;
import calvara.parse.Instance;

import ps1.RatNum;
import ps1.RatTerm;
import ps1.RatTermVec;

public class FieldWriteEventTests extends TestCase {

  public void testPrimitiveWrite() throws Exception {
    // "1.0:double" is a primitive literal: the written Instance has type double, and its UID is
    // the boxed Double 1.0.
    String line = "WRITE ps1.RatNum.approx #2:ps1.RatNum 1.0:double";
    FieldWriteEvent event = createFieldWriteEvent(line);
    Field field = event.getField();
    assertEquals("public double ps1.RatNum.approx", field.toGenericString());
    Instance receiver = event.getReceiver();
    assertNotNull(receiver);
    assertEquals(RatNum.class, receiver.getTypeInfo());
    Instance value = event.getWrittenValue();
    assertTrue(value.isPrimitiveOrString());
    assertEquals(double.class, value.getTypeInfo());
    assertEquals(Double.valueOf(1.0), value.getUID());
    assertTrue(!value.isNull());
  }

  public void testObjectWrite() throws Exception {
    // Both the receiver and the written value use the #id:type form for object references.
    String line = "WRITE ps1.RatTerm.coeff #4:ps1.RatTerm #3:ps1.RatNum";
    FieldWriteEvent event = createFieldWriteEvent(line);
    Field field = event.getField();
    assertEquals("public final ps1.RatNum ps1.RatTerm.coeff",
            field.toGenericString());
    Instance receiver = event.getReceiver();
    assertNotNull(receiver);
    assertEquals(RatTerm.class, receiver.getTypeInfo());
    Instance value = event.getWrittenValue();
    assertNotNull(value);
    assertEquals(RatNum.class, value.getTypeInfo());
    assertTrue(!value.isNull());
  }

  public void testNullWrite() throws Exception {
    // Writing null still gives an Instance, and its type is expected to be the field's declared
    // type, RatNum, with isNull true.
    String line = "WRITE ps1.RatTerm.coeff #4:ps1.RatTerm null";
    FieldWriteEvent event = createFieldWriteEvent(line);
    Field field = event.getField();
    assertEquals("public final ps1.RatNum ps1.RatTerm.coeff",
            field.toGenericString());
    Instance receiver = event.getReceiver();
    assertNotNull(receiver);
    assertEquals(RatTerm.class, receiver.getTypeInfo());
    Instance value = event.getWrittenValue();
    assertNotNull(value);
    assertEquals(RatNum.class, value.getTypeInfo());
    assertTrue(value.isNull());
  }

  public void testArrayWrite() throws Exception {
    // The array descriptor "[Lps1.RatTerm;" is expected to map to RatTerm[].class for the written
    // value.
    String line = "WRITE ps1.RatTermVec.terms #6:ps1.RatTermVec #7:[Lps1.RatTerm;";
    FieldWriteEvent event = createFieldWriteEvent(line);
    Field field = event.getField();
    assertEquals("public ps1.RatTerm[] ps1.RatTermVec.terms",
            field.toGenericString());
    Instance receiver = event.getReceiver();
    assertNotNull(receiver);
    assertEquals(RatTermVec.class, receiver.getTypeInfo());
    Instance value = event.getWrittenValue();
    assertNotNull(value);
    assertEquals(RatTerm[].class, value.getTypeInfo());
    assertTrue(!value.isNull());
  }

  /**
   * Puts the parsed event's string form in the failure message, so a wrong event class or a null
   * shows up in the test output.
   */
  private FieldWriteEvent createFieldWriteEvent(String line) {
    Event ev = Event.createFromTraceLine(line);
    assertTrue(String.valueOf(ev), ev instanceof FieldWriteEvent);
    return (FieldWriteEvent) ev;
  }
}
