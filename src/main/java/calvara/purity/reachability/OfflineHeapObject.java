package calvara.purity.reachability;

import jpaul.Misc.Action;
import jpaul.Misc.IntMCell;

import calvara.parse.Instance;
import calvara.purity.online.HeapObject;

/**
 * Wraps one trace Instance as a node in an OfflineHeap.
 */
public final class OfflineHeapObject extends HeapObject<Instance> {

    private final Instance instance;

    public OfflineHeapObject(Instance instance, OfflineHeap heap) {
        // instance is dereferenced here, before the heap null check, so a null instance fails with
        // a NullPointerException instead.
        super(instance.getTypeInfo(),heap);
        if (heap == null) throw new IllegalArgumentException("heap cannnot be null");
        this.instance = instance;
    }

    @Override
    public String toString() {
        return "OfflineWrapping: "+instance.toString();
    }

    public Instance getInstance() {
        return instance;
    }

    public int hashCodeRec() {
        // Starts at 12 and adds the shallowHashCode of every object reached through pointsToGraph, so
        // the result depends on the reachable structure and not just this object.
        final IntMCell hash = new IntMCell(12);
        heap.getAbstractionFor(instance).pointsToGraph().dfs(new Action<HeapObject>(){
            // The cast assumes every reachable object belongs to an OfflineHeap.
            public void action(HeapObject object) {hash.value += ((OfflineHeapObject)object).shallowHashCode();}
        }, null);
        return hash.value;
    }

    /**
     * @return true if instance is null, false otherwise.
     */
    @Override
    public boolean isNull() {
        return getInstance().isNull();
    }

    private int shallowHashCode() {
        // A non-null primitive or string hashes by its UID, so its value counts. Anything else
        // hashes by its type name only, so two objects of the same type contribute equally.
        return instance.isPrimitiveOrString()&&!instance.isNull() ?  11 ^ instance.getUID().hashCode():
               21 ^ instance.getTypeInfo().getName().hashCode();
    }

}
