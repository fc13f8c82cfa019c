/*
 * Maps runtime instances to abstract heap objects, one per integer id from the supplied function,
 * and keeps a stub with id -2 for static state. Field writes go through here, which updates
 * points-to edges and stamps the modification time that HeapObject closures compare against.
 */
package calvara.purity.online;

import java.util.LinkedHashMap;
import java.util.Map;

import jpaul.Misc.Function;

import calvara.purity.IHeap;

import purity.GlobalObject;

public final class OnLineHeap implements IHeap<Object>{

    private OnlineHeapObject globalStateStub;
    private GlobalObject globalStateInstance;
    private final Map<Integer,OnlineHeapObject> objects = new LinkedHashMap<Integer, OnlineHeapObject>(1000);
    private Function<Object,Integer> id;
    private long lastModificationTime = System.nanoTime();

    public OnLineHeap(Function<Object,Integer> id) {
        this.id = id;
        this.globalStateInstance = new GlobalObject();
        this.globalStateStub = new OnlineHeapObject(GlobalObject.class, -2, this);
        objects.put(-2, globalStateStub);
    }

    public OnlineHeapObject getAbstractionFor(Object instance){
        if(instance == null)
            return new OnlineHeapObject(Class.class, -1, this); //null
        if(instance == globalStateInstance)
            return globalStateStub;
        // Instances giving the same id share one abstraction.
        Integer instanceID = id.f(instance);
        OnlineHeapObject oldObject = objects.get(instanceID);
        if(oldObject != null)
            return oldObject;
        OnlineHeapObject newObject = new OnlineHeapObject(instance.getClass(), instanceID, this);
        objects.put(instanceID, newObject);
        return newObject;
    }

    /**
     * Callback for when the object with this id is removed, we tear it down in the heap
     */
    public OnlineHeapObject gc(Integer removedId){
        OnlineHeapObject removedObject = objects.get(removedId);
        // Unknown ids are ignored and return null.
        if(removedObject != null){
            // Detaches outgoing edges from their targets' pointedBy before the map entry is
            // dropped.
            removedObject.gc();
            objects.remove(removedId);
        }
        return removedObject;
    }

    public void fieldWrite(Object modifiedInstance, String fieldName, Object value){
        OnlineHeapObject onlineModifiedObject = getAbstractionFor(modifiedInstance);
        onlineModifiedObject.fieldWrite(fieldName, getAbstractionFor(value));
        // A cached closure computed before this time is rebuilt on its next getClosure call.
        lastModificationTime = System.nanoTime();
    }

    public long getLastModificationTime(){
        return lastModificationTime;
    }

    public OnlineHeapObject getGlobalStateStub() {
        return globalStateStub;
    }

    public Object globalStateInstance() {
        return globalStateInstance;
    }
}
