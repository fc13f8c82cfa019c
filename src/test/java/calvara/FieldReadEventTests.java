/*
 * Checks that READ trace lines parse into FieldReadEvents. Each line names a field as class plus
 * field name, then gives the receiver instance and the value read. The helper turns the name into
 * a reflective Field, and the tests compare its generic string. The four tests cover a primitive
 * value, an object, null and an array, checking the type and nullness of both the receiver and the
 * value.
 */
package calvara;

import java.lang.reflect.Field;

import junit.framework.TestCase;

import calvara.events.Event;
import calvara.events.FieldReadEvent;
import calvara.parse.Instance;

import ps1.RatNum;
import ps1.RatTerm;
import ps1.RatTermVec;

public class FieldReadEventTests extends TestCase {

  public void testPrimitiveRead() throws Exception {
    // A primitive value is written as literal:type, so "1.0:double" gives a primitive Instance of
    // type double whose UID is the boxed Double 1.0 rather than an object id.
    String line = "READ ps1.RatNum.approx #2:ps1.RatNum 1.0:double";
    FieldReadEvent event = createFieldReadEvent(line);
    Field field = event.getField();
    assertEquals("public double ps1.RatNum.approx", field.toGenericString());
    Instance receiver = event.getReceiver();
    assertNotNull(receiver);
    assertEquals(RatNum.class, receiver.getTypeInfo());
    Instance value = event.getReadValue();
    assertTrue(value.isPrimitiveOrString());
    assertEquals(double.class, value.getTypeInfo());
    assertEquals(Double.valueOf(1.0), value.getUID());
    assertTrue(!value.isNull());
  }

  public void testObjectRead() throws Exception {
    // Object values are written as #id:type, so both the receiver and the value carry their
    // classes.
    String line = "READ ps1.RatTerm.coeff #4:ps1.RatTerm #3:ps1.RatNum";
    FieldReadEvent event = createFieldReadEvent(line);
    Field field = event.getField();
    assertEquals("public final ps1.RatNum ps1.RatTerm.coeff",
            field.toGenericString());
    Instance receiver = event.getReceiver();
    assertNotNull(receiver);
    assertEquals(RatTerm.class, receiver.getTypeInfo());
    Instance value = event.getReadValue();
    assertNotNull(value);
    assertEquals(RatNum.class, value.getTypeInfo());
    assertTrue(!value.isNull());
  }

  public void testNullRead() throws Exception {
    // The literal null has no type of its own, so the read value's type is expected to come from
    // the field's declared type, RatNum.
    String line = "READ ps1.RatTerm.coeff #4:ps1.RatTerm null";
    FieldReadEvent event = createFieldReadEvent(line);
    Field field = event.getField();
    assertEquals("public final ps1.RatNum ps1.RatTerm.coeff",
            field.toGenericString());
    Instance receiver = event.getReceiver();
    assertNotNull(receiver);
    assertEquals(RatTerm.class, receiver.getTypeInfo());
    Instance value = event.getReadValue();
    assertNotNull(value);
    assertEquals(RatNum.class, value.getTypeInfo());
    assertTrue(value.isNull());
  }

  public void testArrayRead() throws Exception {
    // The JVM descriptor "[Lps1.RatTerm;" is expected to resolve to the RatTerm[] class.
    String line = "READ ps1.RatTermVec.terms #6:ps1.RatTermVec #7:[Lps1.RatTerm;";
    FieldReadEvent event = createFieldReadEvent(line);
    Field field = event.getField();
    assertEquals("public ps1.RatTerm[] ps1.RatTermVec.terms",
            field.toGenericString());
    Instance receiver = event.getReceiver();
    assertNotNull(receiver);
    assertEquals(RatTermVec.class, receiver.getTypeInfo());
    Instance value = event.getReadValue();
    assertNotNull(value);
    assertEquals(RatTerm[].class, value.getTypeInfo());
    assertTrue(!value.isNull());
  }

  /**
   * Passes String.valueOf(ev) as the assertion message, so a failed type check shows what was
   * parsed, even when it is null.
   */
  private FieldReadEvent createFieldReadEvent(String line) {
    Event ev = Event.createFromTraceLine(line);
    assertTrue(String.valueOf(ev), ev instanceof FieldReadEvent);
    return (FieldReadEvent) ev;
  }
}
