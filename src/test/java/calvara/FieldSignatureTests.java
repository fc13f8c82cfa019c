/*
 * Checks that FieldSignature.valid_signature resolves a dotted "class.field" name into a
 * reflective Field with the expected modifiers, type and owning class.
 */
package calvara;

import java.lang.reflect.Field;

import joe.util.FieldSignature;

import junit.framework.TestCase;

public class FieldSignatureTests extends TestCase {
  
  public void test1() throws Exception {
    FieldSignature fieldSig =
      FieldSignature.valid_signature("ps1.RatNum.approx");
    Field field = fieldSig.getField();
    assertNotNull(field);
    assertEquals("public double ps1.RatNum.approx", field.toGenericString());
  }

}
