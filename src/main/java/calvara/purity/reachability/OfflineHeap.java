package calvara.purity.reachability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jpaul.Graphs.DiGraph;
import jpaul.Graphs.ForwardNavigator;

import calvara.parse.Instance;
import calvara.purity.IHeap;
import calvara.purity.online.HeapObject;

/**
 * Heap built from a recorded trace, with one HeapObject per distinct Instance; the global instance
 * is always present from construction until it is collected.
 */
public final class OfflineHeap implements IHeap<Instance> {

    /**
     * Keyed by Instance equality, so equal instances share one abstraction; insertion order fixes
     * the order of getRoots() and of findInstance's scan.
     */
    private final Map<Instance,HeapObject> objects = new LinkedHashMap<Instance,HeapObject>(1000);

    private long lastModificationTime = System.nanoTime();

    private /*See constructor*/HeapObject globalState;

    public OfflineHeap() {
        // The global object is created and registered before anything else, so it is the first key
        // in the map.
        globalState = new OfflineHeapObject(Instance.getGlobal(),this);
        objects.put(Instance.getGlobal(),globalState);
    }

    /**
     * Return the unique object having equal instance if found,
     * creates new one and returns otherwise. If null is passed,
     * IllegalArgumentException will be thrown.
     * @param instance
     * @return the unique object with equal instance if found;
     * returns newly created if not found.
     */
    public HeapObject getAbstractionFor(Instance instance) {
        if (instance == null) throw new IllegalArgumentException("instance cannnot be null");
        // A miss creates and stores a new object, so repeated calls with equal instances return
        // the same object.
        HeapObject oldObject = objects.get(instance);
        if (oldObject != null)
            return oldObject;
        OfflineHeapObject newObject = new OfflineHeapObject(instance,this);
        objects.put(instance,newObject);
        return newObject;
    }

    public DiGraph<HeapObject> pointedByGraph() {
        return new DiGraph<HeapObject>(){

            @Override
            public Collection<HeapObject> getRoots() {
                // Every tracked object is a root, so a traversal can start anywhere in the heap;
                // this is a live view of the map.
                return objects.values();
            }

            @Override
            public ForwardNavigator<HeapObject> getForwardNavigator() {
                return new ForwardNavigator<HeapObject>() {
                    public List<HeapObject> next(HeapObject object) {
                        // Edges run from an object to the objects that point to it, so successors
                        // are its referrers.
                        return new ArrayList<HeapObject>(object.getPointedBy().keys());
                    }
                };
            }
        };
    }

    public Set<HeapObject> getConnectedObjects(Instance instance, Set<HeapObject> objectSet) {
        // The objectSet argument is not used; the result is every object that transitively points
        // to the instance's object. An unseen instance is registered first.
        return pointedByGraph().transitiveSucc(Collections.singleton(getAbstractionFor(instance)));
    }

    /** Instead of an instance, takes in an object identifier to do
     * garbage collection.
     * @param instanceId
     */
    public void gc(Object instanceId) {
        // The search is linear in the number of tracked objects, and an unknown id is ignored.
        Instance instance = findInstance(instanceId);
        if (instance != null) {
            // The object's own gc runs while it is still in the map, and only then is it removed.
            objects.get(instance).gc();
            objects.remove(instance);
        }
    }

    /**
     * Returns the instance matching uid object identifier, null
     * if not found.
     * @param instanceId
     * @return The instance with instanceId identifier if found, null otherwise.
     */
    private Instance findInstance(Object instanceId) {
        for (Instance key: objects.keySet()) {
            // Primitive or string instances and instances without a UID are never matched; the
            // first match in insertion order wins.
            if (!key.isPrimitiveOrString() && key.getUID() != null && key.getUID().equals(instanceId))
                return key;
        }
        return null;
    }

    public long getLastModificationTime() {
        return lastModificationTime;
    }

    public void objectModified() {
        // Called before each write is applied, so the timestamp marks the most recent heap change.
        lastModificationTime = System.nanoTime();
    }

    public HeapObject getGlobalStateStub() {
        return globalState;
    }
}
