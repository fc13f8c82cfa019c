package joe.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.function.Supplier;

import junit.framework.TestCase;

/**
 * The rules of signatures and positions that the purity trackers rest on.
 */
public class SignatureRulesTests extends TestCase {

    public void testDispatchOnReceiverClass() {
        // the runtime class's own method, not the one the call site names
        assertEquals("java.util.ArrayList.add(java.lang.Object)", MethodOrCtorSignature
                .getMethodDefinition(ArrayList.class, "java.util.AbstractList.add(java.lang.Object)").asString());
        // a lambda's hidden class cannot be named: the call site's signature stays
        Supplier<String> lambda = () -> "x";
        assertEquals("java.util.function.Supplier.get()",
                MethodOrCtorSignature.getMethodDefinition(lambda.getClass(), "java.util.function.Supplier.get()").asString());
    }

    public void testPositionsAreSharedAndSignaturesSurviveSerialization() throws Exception {
        // A signature and its parameter positions are shared per signature string.
        MethodOrCtorSignature sig = MethodOrCtorSignature.getMethodDefinition("java.util.Vector.add(int,java.lang.Object)");
        ParamPosition.getParamPosition(new Position(1), sig).classifyAsMutable();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(sig);
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Deserialization must give back the existing instance, not a copy.
        assertSame(sig, read);
        // The mutable mark set before writing is seen through the read object only because the
        // position is shared.
        assertTrue(ParamPosition.getParamPosition(new Position(1), (MethodOrCtorSignature) read).getClassification().isMutable());
    }
}
