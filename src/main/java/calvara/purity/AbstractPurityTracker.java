package calvara.purity;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import joe.util.Classification;
import joe.util.KeyToMultiSet;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;
import joe.util.Position;

import calvara.purity.online.HeapObject;

/**
 * Tracks the reference graph and handles updates.
 * It keeps track of the modified objects and the purity of the parameters.
 * If the observer registers the same parameter position twice it is counted only once.
 */
public abstract class AbstractPurityTracker<AnalysisInstance> {
    
    /**
     * should we print additional debug information.
     */
    protected static boolean verbose = false;
    /**
     * Whether the initial classification information has already been applied.
     */
    protected boolean init = false;
    
    
    /**
     * Holds all parameter positions that have been called at least once.
     */
    private final Set<ParamPosition> analysedPositions =
        Collections. synchronizedSet ( new LinkedHashSet < ParamPosition > ( ) ) ;
    
    
    
    /**
     * The heap from which we will get all heapobjects.
     */
    private final IHeap<AnalysisInstance> heap;

    /**
     * Keys: positions that are classified as maybe immutable.<br> 
     * Values: the heap objects passed on these positions whose closure
     * has not been calculated yet.
     */
    private final KeyToMultiSet<ParamPosition, HeapObject> lazilyClosureList = 
        new KeyToMultiSet<ParamPosition,  HeapObject>();

    
    /**
     * Counts how many times a method was called. This value is used to classify
     * positions as immutable after enough calls.
     */
    private final Map<MethodOrCtorSignature, Integer> methodCallCount = 
        new LinkedHashMap<MethodOrCtorSignature, Integer>();
    /**
     * Start of the current test in milliseconds, set when a test-start marker is entered.
     */
    private long startTime;
    /**
     * Timeout in milliseconds since the last test-start marker. It is only checked when the next
     * method is entered, so a test that makes no further calls never times out.
     */
    public static int timeout = 1000;
    /**
     * Static, so every tracker reads the same options in add, remove and getPureParameters.
     * Replacing it changes all of them.
     */
    public static DynamicAnalysisOptions options = DynamicAnalysisOptions.getDefaultDynamicOptions();
    private boolean shouldTimeout;

    protected AbstractPurityTracker(IHeap<AnalysisInstance> heap) {
        this.heap = heap;
    }

    private HeapObject getObjectFor(AnalysisInstance o) {
        return heap.getAbstractionFor(o);
    }
    
    /**
     * Returns all parameter positions that are mutable, including the initially impure ones.
     */
    public final Set<ParamPosition> getImpureParameters() {
        Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();
        Iterator<ParamPosition> current = analysedPositions.iterator();
        while (current.hasNext()) {
            ParamPosition element = current.next();
            Classification positionClassification = element.getClassification();
            if (positionClassification.isMutable()) {
                result.add(element);
            }
        }
        // Initially impure positions are reported even if they were never called.
        result.addAll(getAllInitiallyImpure());
        return result;
    }
    
    
    
    /**
     * Returns all parameter positions that are immutable (or maybe immutable, if
     * {@link DynamicAnalysisOptions#classifyImmutablesWhenDone} is set), including the initially pure ones.
     */
    public final Set<ParamPosition> getPureParameters() {
        Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();
        Iterator<ParamPosition> current = analysedPositions.iterator();
        while (current.hasNext()) {
            ParamPosition currentPos = current.next();
            Classification positionClassification = currentPos.getClassification();
            // Maybe-immutable positions count as pure only when classifyImmutablesWhenDone is set.
            // It is set in the default options and not in the sound ones.
            if (positionClassification.isImmutable() || 
                    (AbstractPurityTracker.options.classifyImmutablesWhenDone &&
                     positionClassification.isMaybeImmutable())) {
                result.add(currentPos);
            }
        }
        
        result.addAll(getAllInitiallyPure());
        return result;
    }

    
    protected abstract Set<ParamPosition> getAllInitiallyImpure();

    protected abstract Set<ParamPosition> getAllInitiallyPure();

    private void checkSignature(MethodOrCtorSignature method) {
        if (method == null) { throw new IllegalArgumentException("method cannnot be null"); }
    }
    
    private void print(String operation, String state, ParamPosition pos) {
        if (verbose) {
            System.out.println("PURITY: " + operation + " to " + state + " " + pos);
        }

    }

    /**
     * Initialization is deferred to the first entry rather than the constructor, because it calls
     * the abstract getters, which in a base constructor would run before subclass fields are set.
     */
    protected final void foundEntry(AnalysisInstance receiver, MethodOrCtorSignature methodSignature, AnalysisInstance[] args) {
    	if (!init) {
    		init();
    	}
    	
        if (verbose) {
            System.out.println("foundEntry:" + methodSignature);
        }
        checkSignature(methodSignature);
        // A signature containing "testStartXXX" marks the start of a new test. It restarts the
        // timeout clock and records no positions. foundExit skips the same marker, so it is never
        // counted.
        if (methodSignature.asString().contains("testStartXXX")){
            startAnalyseNewTest();
            return;
        }
        // Fires at most once per test because the flag is cleared before the handler runs. init
        // also clears it, so nothing times out before the first marker.
        if(shouldTimeout && System.currentTimeMillis() > startTime + timeout){
            shouldTimeout = false;
            handleTestTimeout();
        }
        ParamPosition paramPosition = ParamPosition.getParamPosition(Position.receiverPosition, methodSignature);
        // Only instance methods get a receiver position. args must hold at least getNumParameter
        // entries.
        if(!methodSignature.isConstructor() && !methodSignature.isClassInit() && !methodSignature.isStatic())
            add(paramPosition, getObjectFor(receiver));
        for (int i = 0; i < methodSignature.getNumParameter(); i++) {
            paramPosition = ParamPosition.getParamPosition(new Position(i), methodSignature);
            add(paramPosition, getObjectFor(args[i]));
        }
        
        // Every call except a class initializer also registers the shared global-state stub, so
        // changes to global state can make a method impure.
        if (!methodSignature.isClassInit()) {
            add(ParamPosition.getParamPosition(Position.globalStatePosition, methodSignature), heap.getGlobalStateStub());
        }
    }

    protected abstract void handleTestTimeout();

    private void startAnalyseNewTest() {
        startTime = System.currentTimeMillis();
        shouldTimeout = true;
    }
    
    /**
     * Known-impure positions are applied first and only unknown positions are changed, so a
     * position listed in both sets ends up mutable.
     */
    private void init() {
    	long time = System.currentTimeMillis();
    	System.out.println("Start initilizing known parameter information");
    	init = true;
    	shouldTimeout = false;
        for (ParamPosition p : getAllInitiallyImpure()) {
        	if (p.isUnknown()) {
        		p.classifyAsMutable();
        	}
        }
        for (ParamPosition p : getAllInitiallyPure()) {
        	if (p.isUnknown()) {
        		p.classifyAsNonTriviallyImmutable();
        	}
        }
        System.out.println("Finish initilizing known parameter information after " + (System.currentTimeMillis() - time) + "ms");
    }
    
    /**
     * Checks run in this order: an immutable position is ignored; a mutable one may propagate
     * modification; anything else becomes maybe-immutable and its object is queued.
     * analysedPositions is a set, so repeated registrations count once.
     */
    private void add(ParamPosition paramPosition, HeapObject object) {
        if(verbose) System.out.println("Adding position "+paramPosition+" for object "+object);
        analysedPositions.add(paramPosition);
        //immutable positions need no further tracking.
        Classification posClassification = paramPosition.getClassification();
        if (posClassification.isImmutable()) { 
            return;
        }
		if (posClassification.isMutable()) { 
            // An object passed on a mutable position is treated as modified itself, which can turn
            // pending positions mutable.
            if (AbstractPurityTracker.options.useMutableParameters) {
                updateModified(object);
            }
            return;
        }
		//if we don't know whether the position is impure we remember the object
		//for a lazy closure calculation.
        paramPosition.classifyAsMayBeImmutable();
        // Null objects and instances of known immutable classes cannot be modified, so no closure
        // is ever computed for them.
        if (!(object.isNull() || PurityInfo.isKnownImmutableClass(object.getObjectClass()))) {
        	lazilyClosureList.add(paramPosition,object);
        	if (verbose) System.out.println("add: lazy closure calculation" + paramPosition + " object " + object);
        }
    }
 
    protected final void foundExit(AnalysisInstance receiver, MethodOrCtorSignature methodSignature, AnalysisInstance[] args) {
        if (verbose) {
            System.out.println("foundExit:" + methodSignature);
        }
        checkSignature(methodSignature);
        if (methodSignature.asString().contains("testStartXXX")) {
            return;
        }
        // Counts persist across tests and are incremented before the removals, so the first exit
        // passes 1.
        Integer count = methodCallCount.get(methodSignature);
        if (count == null) {
            count = new Integer(1);
        } else {
            count++;
        }
        methodCallCount.put(methodSignature, count);
        if(!methodSignature.isConstructor() && !methodSignature.isClassInit() && !methodSignature.isStatic())
            remove(ParamPosition.getParamPosition(Position.receiverPosition, methodSignature), getObjectFor(receiver),count);
        for (int i = 0; i < methodSignature.getNumParameter(); i++) {
            remove(ParamPosition.getParamPosition(new Position(i), methodSignature), getObjectFor(args[i]),count);
        }
        if (!methodSignature.isClassInit()) {
            remove(ParamPosition.getParamPosition(Position.globalStatePosition, methodSignature), heap.getGlobalStateStub(), count);
        }
    }
    
    /**
     * Called on method exit for each position. It decides what happens to objects that were passed
     * while the position was still undecided.
     */
    private void remove(ParamPosition paramPosition, HeapObject heapObject, Integer callCount) {
        if (heapObject.isNull()) {
            return;
        }

        Classification posClassification = paramPosition.getClassification();
        if (posClassification.isImmutable()) {
            return;
        }
        //mutable positions stay mutable. nothing to be done here
        if (posClassification.isMutable()) {
            return;
        }
    
        // With the default threshold of 10, the 11th exit of a method marks each still-undecided
        // position immutable and drops its pending objects. Any value of 0 or below, such as the
        // sound options' -1, disables this.
        if(AbstractPurityTracker.options.numberOfCallsNeededToClassifyAsImmutable > 0 
        		&& callCount.intValue()> AbstractPurityTracker.options.numberOfCallsNeededToClassifyAsImmutable) {
            paramPosition.classifyAsNonTriviallyImmutable();
            if (lazilyClosureList.contains(paramPosition)) {
            	lazilyClosureList.remove(paramPosition);
            }
            return;
        }
        // A still-pending object means no modification reached it during the call, so it is simply
        // dropped. Empty keys are removed so contains() reflects only pending work.
        if (lazilyClosureList.contains(paramPosition) && lazilyClosureList.getValues(paramPosition).contains(heapObject)) {
            lazilyClosureList.remove(paramPosition, heapObject);
            if (verbose) System.out.println("remove: removeing from lasy closure calculation" + paramPosition + " object " + heapObject);
            
        	if (lazilyClosureList.getValues(paramPosition).isEmpty()) {
                lazilyClosureList.remove(paramPosition);
            }
        } else  {
            // Otherwise its closure was already marked as can-be-mutable for this position in
            // updateModified, and that marking is withdrawn now that the call is over.
            if (!PurityInfo
                    .isKnownImmutableClass(heapObject.getObjectClass())) {
                Set<HeapObject> reachables = heapObject.getClosure();
                for (HeapObject obj : reachables) {
                    obj.removeFromCanBeMutable(paramPosition);
                }
            }
        }
    }

    
    /**
     * Resolves every pending position. A position becomes mutable if obj was passed on it or is
     * reachable from an object passed on it. Otherwise every object in those closures records the
     * position, so a later modification can be attributed without recomputing closures.
     */
    private void updateModified(HeapObject obj) {
        if (obj.isNull()) {
            return;
        }
        if (verbose) {
            System.out.println("modified:" + obj);
        }
        obj.modified();
        
        if (verbose) System.out.println("modified: starting lasy calculations");
        
        
        Iterator<ParamPosition> iter = lazilyClosureList.keySet().iterator();
        while (iter.hasNext()) {
            ParamPosition paramPosition = iter.next();
            //Since in no case a immutable position will be added to the keyset we do not need to ask for this.
            if (!paramPosition.mayBeImmutable()) {
                //Remove all paramPosition that are now classified as Mutable
                iter.remove();
                continue;
            }
            if (verbose) System.out.println("modified: calcualte closure for position "
                    + paramPosition);
            Collection<HeapObject> modificationOnPosition = lazilyClosureList
                    .getValues(paramPosition);
            if (modificationOnPosition.contains(obj)) { 
                if (verbose) System.out.println("modified: lasy set include modify object. removing position " + paramPosition);
                //obj itself was passed on this position and is now modified.
                paramPosition.classifyAsMutable();
                iter.remove();
                continue;
            }
            //check if modified object is reachable from each object passed on the position.
            for (HeapObject heapObject : modificationOnPosition) {
                Set<HeapObject> closure = heapObject.getClosure();
                if(verbose) System.out.println("modified: calulate closure for object. "+ heapObject + " closure size " + closure.size());
                if(closure.contains(obj)) {
                    if(verbose) System.out.println("modified: modified object in closure for "+heapObject + " marking and removing");
                    //obj is modified and it is reachable from paramPosition.
                    paramPosition.classifyAsMutable();
                    iter.remove();
                    //paramPosition is immediately classified as mutable. 
                    //So we don't have to check the other reachable heap objects.
                    break;
                } 
                else {
                    if (verbose) System.out.println("modified: modified object not in closure for "+heapObject + " adding to canbemodified");
                    for (HeapObject o : closure) {
                        if(verbose) System.out.println("modified: adding to canbemodified paramPosition " + paramPosition + " object "+o);
                        o.addToCanBeMutable(paramPosition);
                    }    
                }
            }
            
        }
        // All pending work is consumed here. Surviving positions now depend on the can-be-mutable
        // markers held by the heap objects.
        lazilyClosureList.clear();
    }

    
    /**
     * Null is rejected here. The private overload instead returns early on a null heap object.
     */
    public void updateModified(AnalysisInstance object ) {    
    	if (object == null) {
    	    throw new IllegalArgumentException("Obj cannot be null");
    	}
        
        updateModified (getObjectFor(object) );
    }

    
    protected abstract String getCallStackString();

   
    /**
     * Returns the live map, so callers see later counts and can change it.
     */
    public Map<MethodOrCtorSignature, Integer> getMethodCallCount() {
        return this.methodCallCount;
    }
}
