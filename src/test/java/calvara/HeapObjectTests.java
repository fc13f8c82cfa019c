/*
 * Tests the two-way heap graph kept by OfflineHeap objects. getAbstractionFor maps each Instance
 * to a heap object. A fieldWrite on the source records the edge in two places: a points-to map on
 * the source, keyed by field name, and a pointed-by relation on the target, from source object to
 * field name. The tests check that both sides agree after a first write, after overwriting a field
 * with a different object, and after writing the same object again.
 */
package calvara;

import java.util.Map;

import jpaul.DataStructs.Relation;

import junit.framework.TestCase;

import calvara.parse.Instance;
import calvara.purity.online.HeapObject;
import calvara.purity.reachability.OfflineHeap;
import calvara.purity.reachability.OfflineHeapObject;

public class HeapObjectTests extends TestCase {

  /**
   * A primitive int value also gets a heap object and can be the target of a field edge.
   */
  public void test1() {
    OfflineHeap heap = new OfflineHeap();
    Instance int3 = Instance.getInstance("3:int", int.class);
    OfflineHeapObject int3Object = (OfflineHeapObject) heap.getAbstractionFor(int3);
    Instance a1 = Instance.getInstance("#123:calvara.model.tests.A", joe.test.A.class);
    OfflineHeapObject a1Object = (OfflineHeapObject) heap.getAbstractionFor(a1);
    // After this write, a1Object maps "A.i" to int3Object, and int3Object lists a1Object under
    // "A.i".
    a1Object.fieldWrite("A.i", int3Object);
    Relation<HeapObject, String> int3pointedBy = int3Object.getPointedBy();
    assertTrue(int3pointedBy.toString(), int3pointedBy.containsKey(a1Object));
    assertTrue(int3pointedBy.toString(), int3pointedBy.getValues(a1Object).contains("A.i"));    
    Map<String, HeapObject> a1pointsTo = a1Object.getPointsTo();
    assertTrue(a1pointsTo.toString(), a1pointsTo.containsKey("A.i"));
    assertTrue(a1pointsTo.toString(), a1pointsTo.get("A.i").equals(int3Object));
  }

  /**
   * Same check as test1, but with an object target and using the relation's pair lookup contains
   * instead of containsKey plus getValues.
   */
  public void testFieldWrite2() throws Exception {
    OfflineHeap heap = new OfflineHeap();
    Instance b1 = Instance.getInstance("#1:calvara.model.tests.B", B.class);
    HeapObject b1Object = heap.getAbstractionFor(b1);
    Instance a1 = Instance.getInstance("#2:calvara.model.tests.A", joe.test.A.class);
    HeapObject a1Object = heap.getAbstractionFor(a1);
    a1Object.fieldWrite("A.b", b1Object);
    Relation<HeapObject, String> b1pointedBy = b1Object.getPointedBy();
    assertTrue(b1pointedBy.toString(), b1pointedBy.contains(a1Object, "A.b"));
    Map<String, HeapObject> a1pointsTo = a1Object.getPointsTo();
    assertTrue(a1pointsTo.toString(), a1pointsTo.containsKey("A.b"));
    assertTrue(a1pointsTo.toString(), a1pointsTo.get("A.b").equals(b1Object));
  }

  /**
   * Overwriting a field must move the back-edge: the old target loses it and the new one gains it.
   */
  public void testFieldWrite3() throws Exception {
    OfflineHeap heap = new OfflineHeap();
    Instance b1 = Instance.getInstance("#1:calvara.model.tests.B", B.class);
    HeapObject b1Object = heap.getAbstractionFor(b1);
    Instance a1 = Instance.getInstance("#2:calvara.model.tests.A", joe.test.A.class);
    HeapObject a1Object = heap.getAbstractionFor(a1);
    a1Object.fieldWrite("A.b", b1Object);
    Relation<HeapObject, String> b1pointedBy = b1Object.getPointedBy();
    assertTrue(b1pointedBy.toString(), b1pointedBy.contains(a1Object, "A.b"));
    Map<String, HeapObject> a1pointsTo = a1Object.getPointsTo();
    assertTrue(a1pointsTo.toString(), a1pointsTo.containsKey("A.b"));
    assertTrue(a1pointsTo.toString(), a1pointsTo.get("A.b").equals(b1Object));
    Instance b2 = Instance.getInstance("#3:calvara.model.tests.B", B.class);
    HeapObject b2Object = heap.getAbstractionFor(b2);
    // Replaces b1 with b2 in field "A.b", so b1's pointed-by relation must become empty and the
    // points-to entry must now be b2Object.
    a1Object.fieldWrite("A.b", b2Object);
    b1pointedBy = b1Object.getPointedBy();
    assertTrue(b1pointedBy.toString(), b1pointedBy.isEmpty());
    Relation<HeapObject, String> b2pointedBy = b2Object.getPointedBy();
    assertTrue(b2pointedBy.toString(), b2pointedBy.contains(a1Object, "A.b"));
    a1pointsTo = a1Object.getPointsTo();
    assertTrue(a1pointsTo.toString(), a1pointsTo.containsKey("A.b"));
    assertTrue(a1pointsTo.toString(), a1pointsTo.get("A.b").equals(b2Object));
  }

  /**
   * Writing the same target again must leave the edge in place, so removing the old back-edge must
   * not drop the re-added one.
   */
  public void testFieldWrite4() throws Exception {
    OfflineHeap heap = new OfflineHeap();
    Instance b1 = Instance.getInstance("#1:calvara.model.tests.B", B.class);
    HeapObject b1Object = heap.getAbstractionFor(b1);
    Instance a1 = Instance.getInstance("#2:calvara.model.tests.A", joe.test.A.class);
    HeapObject a1Object = heap.getAbstractionFor(a1);
    a1Object.fieldWrite("A.b", b1Object);
    Relation<HeapObject, String> b1pointedBy = b1Object.getPointedBy();
    assertTrue(b1pointedBy.toString(), b1pointedBy.contains(a1Object, "A.b"));
    Map<String, OfflineHeapObject> a1pointsTo = a1Object.getPointsTo();
    assertTrue(a1pointsTo.toString(), a1pointsTo.containsKey("A.b"));
    assertTrue(a1pointsTo.toString(), a1pointsTo.get("A.b").equals(b1Object));
    Instance b2 = b1;
    HeapObject b2Object = b1Object;
    assertTrue(b1Object.equals(b2Object));
    // b2Object is the same object as b1Object, so after this write both names must still see the
    // a1Object/"A.b" pair.
    a1Object.fieldWrite("A.b", b2Object);
    b1pointedBy = b1Object.getPointedBy();
    assertTrue(b1pointedBy.toString(), b1pointedBy.contains(a1Object, "A.b"));
    Relation<HeapObject, String> b2pointedBy = b2Object.getPointedBy();
    assertTrue(b2pointedBy.toString(), b2pointedBy.contains(a1Object, "A.b"));
    a1pointsTo = a1Object.getPointsTo();
    assertTrue(a1pointsTo.toString(), a1pointsTo.containsKey("A.b"));
    assertTrue(a1pointsTo.toString(), a1pointsTo.get("A.b").equals(b2Object));
  }

}
