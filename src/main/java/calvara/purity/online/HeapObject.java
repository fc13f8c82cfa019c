package calvara.purity.online;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import joe.util.ParamPosition;
import joe.util.PrimitiveTypes;

import jpaul.DataStructs.MapSetRelation;
import jpaul.DataStructs.Relation;
import jpaul.Graphs.DiGraph;
import jpaul.Graphs.ForwardNavigator;

import calvara.purity.IHeap;

/**
 * Abstract heap object that keeps track of the objects it points to, the objects
 * pointing to it and the parameter positions that a write to it could prove impure.
 */
public abstract class HeapObject<ConcreteInstance>{

    /**
     * The runtime class of the instance this object abstracts; a null abstraction uses
     * Class.class.
     */
    private final Class<?> realClazz;
    //closed set of points to objects
    private Set<HeapObject> closure = null;

    /**
     * Field name to target; sorted by field name so iteration order is stable. Array slots use the
     * decimal index as the field name.
     */
    private final SortedMap<String, HeapObject> pointsTo;
    /**
     * Reverse edges: each source object with the set of field names that point here. Kept in step
     * with pointsTo of the sources by fieldWrite and gc.
     */
    private final Relation<HeapObject, String> pointedBy;

    /**
     * For each possible place that this object is, in a parameter position indicate whether it could be proven impure.
     */
    private final Set<ParamPosition> canBeProvenImpureByObject = new LinkedHashSet<ParamPosition>();

    protected final IHeap<ConcreteInstance> heap;
    /**
     * Compared with the heap's last modification time to decide whether the cached closure is
     * stale.
     */
    private long lastClosureCalculationTime ;
    private static final boolean verbose = false;

    /**
     * Starts with no edges and no parameter positions; the heap is consulted only for its
     * modification time.
     */
    public HeapObject(Class<?> realClazz, IHeap<ConcreteInstance> heap) {
        this.pointsTo = new TreeMap<String, HeapObject>();
        this.pointedBy = new MapSetRelation<HeapObject,String>();
        this.realClazz = realClazz;
        this.heap = heap;
    }

    /**
     * Modify/add a fields points-to target field
     */
    public void fieldWrite(String fieldName, HeapObject fieldValue) {
        // A null field name is rejected before any edge is touched, so a failed call leaves both
        // directions of the relation unchanged.
        if(fieldName == null )
            throw new IllegalArgumentException("fieldName cannnot be null");
        HeapObject oldValue = pointsTo.get(fieldName);
        // The old back edge is dropped first; otherwise the old target would keep a stale
        // pointedBy entry after the overwrite.
        if(oldValue != null) oldValue.removePointedBy(this, fieldName);
        // A write of null removes the edge instead of storing it, so pointsTo never holds a null
        // abstraction and the null object gains no back edges.
        if (fieldValue.isNull()) { //if you are being assigned to null
            pointsTo.remove(fieldName);
        } else {
            pointsTo.put(fieldName, fieldValue);
            fieldValue.addPointedBy(this, fieldName);
        }
    }

    private void addPointedBy(HeapObject object, String fieldName){
        pointedBy.add(object,fieldName);
    }

    /**
     * Removing an edge that is not recorded throws, which surfaces any mismatch between pointsTo
     * and pointedBy at once.
     */
    public void removePointedBy(HeapObject pointedByObject, String fieldName){
        if(fieldName == null )
            throw new IllegalArgumentException("fieldName cannnot be null");
        if(!pointedBy.containsKey(pointedByObject))
            throw new IllegalStateException("pointedBy must contain "+fieldName+" but was: "+pointedBy);

        Set<String> fieldNames = pointedBy.getValues(pointedByObject);
        if(!fieldNames.contains(fieldName))
            throw new IllegalStateException("pointedBy must contain "+fieldName+" but was: "+pointedBy);

        pointedBy.remove(pointedByObject,fieldName);
    }

    public Relation<HeapObject, String> getPointedBy() {
        return Relation.unmodifiableRelation(pointedBy); //protect the pointed by relation so users cannot change internals
    }

    public SortedMap<String,HeapObject> getPointsTo() {
        return Collections.unmodifiableSortedMap(pointsTo);
    }

    //graph of the objects reachable from this one through points-to edges
    public DiGraph<HeapObject> pointsToGraph() {
        // The graph is rooted at this object and walks pointsTo lazily, so its vertices reflect
        // the heap at the moment they are read.
        return new DiGraph<HeapObject>() {
            public Collection<HeapObject> getRoots() {
                return Collections.singleton(HeapObject.this);
            }
            public ForwardNavigator<HeapObject> getForwardNavigator() {
                return new ForwardNavigator<HeapObject>() {
                    public List<HeapObject> next(HeapObject object) {
                        return new ArrayList<HeapObject>(object.getPointsTo().values());
                    }
                };
            }
        };
    }

    /**
     * Called when the instance is torn down: drops all outgoing edges and their back edges, the
     * pending parameter positions and the cached closure. Incoming edges from other objects are
     * left as they are.
     */
    public void gc(){
        for(Map.Entry<String, HeapObject> pair: pointsTo.entrySet()){
            HeapObject target = pair.getValue();
            String fieldName = pair.getKey();
            if(target!=null)
                target.removePointedBy(this,fieldName);
        }
        pointsTo.clear();
        canBeProvenImpureByObject.clear();
        if(closure!=null)closure.clear();
    }

    public Class<?> getObjectClass() {
        return realClazz;
    }

    public abstract boolean isNull();

    public abstract String toString();

    /**
     * On a write, each parameter position this object may stand for is turned mutable once, then
     * forgotten, so a later write does nothing until positions are added again.
     */
    public void modified() {
        for(ParamPosition paramPosition : canBeProvenImpureByObject)
            if(paramPosition.mayBeImmutable())
                paramPosition.classifyAsMutable();
        canBeProvenImpureByObject.clear();
    }

    /**
     * This is a caching method which computes and stores, or reuses, the reachability closure
     * producible from this object by following the points-to relation forward.
     * The cached closure is recomputed when the heap was modified after it was last calculated.
     */
    public Set<HeapObject> getClosure() {
        // First call computes the reachable set, including this object itself as the graph root.
        if(closure == null){ closure = new LinkedHashSet<HeapObject>(pointsToGraph().vertices());
        lastClosureCalculationTime = System.nanoTime(); }
        // Any heap write after the last computation makes the cached set stale; it is refilled in
        // place, so callers holding the returned set see the update.
        if(heap.getLastModificationTime()> lastClosureCalculationTime) {
            closure.clear();
            closure.addAll(pointsToGraph().vertices());
            lastClosureCalculationTime = System.nanoTime();
        }
        return closure;



    }

    public void removeFromCanBeMutable(ParamPosition paramPosition) {
        canBeProvenImpureByObject.remove(paramPosition);
    }

    /**
     * Null and primitive or String-typed objects are never recorded, so writes to them never
     * classify a position as mutable.
     */
    public void addToCanBeMutable(ParamPosition paramPosition) {
        if(!this.isNull() && !PrimitiveTypes.isPrimitiveOrStringType(this.getObjectClass()))
            canBeProvenImpureByObject.add(paramPosition);
    }
}
