/*
 * Checks that MethodOrCtorSignature parses dotted method and constructor signatures and maps each
 * Position to a declared type. Position.receiverPosition stands for the receiver, and new
 * Position(i) for the i-th declared parameter, counting from zero.
 */
package calvara;

import java.util.Vector;

import joe.util.MethodOrCtorSignature;
import joe.util.Position;

import junit.framework.TestCase;

public class MethodOrCtorSignatureTest extends TestCase {
  
  public void testMethod() {
    MethodOrCtorSignature m = MethodOrCtorSignature.getMethodDefinition("java.util.Vector.add(int,java.lang.Object)");
    // For an instance method, the receiver position gives the declaring class, here Vector.
    assertEquals(Vector.class, m.getParamTypeAtPosition(Position.receiverPosition));
    assertEquals(int.class, m.getParamTypeAtPosition(new Position(0)));
    assertEquals(Object.class, m.getParamTypeAtPosition(new Position(1)));
  }

  public void testCtor() {
    // "<init>" marks a constructor, and its parameter positions still resolve the usual way.
    MethodOrCtorSignature c = MethodOrCtorSignature.getMethodDefinition("java.lang.StringBuffer.<init>(java.lang.String)");
    assertEquals(String.class, c.getParamTypeAtPosition(new Position(0)));
  }

  /**
   * A constructor has no receiver to look up, so asking for one must throw IllegalStateException.
   * The Exception below is reached only if that throw never happens.
   */
  public void testRecieverOfCtor() throws Exception {
    try {
      MethodOrCtorSignature c = MethodOrCtorSignature.getMethodDefinition("java.lang.StringBuffer.<init>(java.lang.String)");
      c.getParamTypeAtPosition(Position.receiverPosition);
      throw new Exception("Test should have failed with an IllegalStateException");
    }
    catch (IllegalStateException e) {
    }
  }
  
}
