package calvara.purity.online;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import joe.Globals;
import joe.main.utilities.CreatePurityFiles;
import joe.util.MethodOrCtorSignature;
import joe.util.ParamPosition;

import calvara.purity.AbstractPurityTracker;
import calvara.purity.PurityFileReader;

/**
 * On line purity analysis which tracks purity of parameter positions at run time.
 * 
 */
public final class OnlinePurityTracker extends AbstractPurityTracker<Object> implements ITraceHandler {

    /**
     * Extensions for the result files that this tracker writes.
     */
    static final String DYNAMIC_RESULT_PURE_EXTENSION = ".pure";
    public static final String DYNAMIC_RESULT_NOTPURE_EXTENSION = ".notpure";
    static final String DYNAMIC_RESULT_COUNTS_EXTENSION = ".executionCounts";


    /**
     * Path to files indicating methods known to be impure or pure should they be
     * encountered during the trace of a test method
     */
    private static String knownImpureMethodsPath = null;
    private static String knownPureMethodsPath = null;

    /**
     * Entries pushed by enter and popped by trace; kept to recover from exits that skip frames
     * when exceptions are thrown.
     */
    private final Stack<EntryInfo> callStack;

    private final OnLineHeap heap;
    private String outputFileName;

    private Set<ParamPosition> initiallyImpure;
    private Set<ParamPosition> initiallyPure;

    /**
     * Keep track of how many timeouts have occurred.
     */

    private int timeOuted = 0;

    private boolean stopped = false;


    /**
     * Create a Trace Handler that keeps track of the evidence for purity of
     * parameter positions in an online fashion, using the given heap.
     */
    public OnlinePurityTracker(OnLineHeap heap) {
        super(heap);
        this.callStack = new Stack<EntryInfo>();
        this.heap = heap;
    }

    public static void setKnownImpureMethodPath (String _knownImpureMethodsPath) {
        knownImpureMethodsPath = _knownImpureMethodsPath;
    }

    public static void setKnownPureMethodPath (String _knownPureMethodsPath) {
        knownPureMethodsPath = _knownPureMethodsPath;
    }

    /**
     * read the classification of parameter positions from a file.
     */
    private static PurityFileReader preComputedNonPure() {
        if(knownImpureMethodsPath == null){
            // With no path set, the JDK mutable list is used and the static field keeps that
            // default for later calls.
            knownImpureMethodsPath = Globals.JDK_MUTABLE;
        }
        return preComputedPureInfo(knownImpureMethodsPath);
    }

    private static PurityFileReader preComputedPure() {
        if(knownPureMethodsPath == null){
            knownPureMethodsPath = Globals.JDK_IMMUTABLE;
        }
        return preComputedPureInfo(knownPureMethodsPath);
    }

    private static PurityFileReader preComputedPureInfo(String path) {
        try {
            long time = System.currentTimeMillis();
            System.out.println("Loading pure/impure file from "+path);
            PurityFileReader temp =  PurityFileReader.createFromFile(path);
            System.out.println("Finished Loading pure/impure file in "+(System.currentTimeMillis()-time)+"ms");
            return temp;
        } catch (IOException e) {
            // A load failure is fatal; the message ends with the exception text.
            throw new IllegalStateException("Could not load precomputed parameters from "+path+e);
        }
    }

    @Override protected Set<ParamPosition> getAllInitiallyImpure() {
        // Loaded from file only once per tracker and then cached.
        if(initiallyImpure == null)
            initiallyImpure = preComputedNonPure().asParamPositionSet();
        return initiallyImpure;
    }

    @Override protected Set<ParamPosition> getAllInitiallyPure() {
        if(initiallyPure == null)
            initiallyPure = preComputedPure().asParamPositionSet();
        return initiallyPure;
    }

    private void foundEntry(int call_id, Object receiver, String sig_str, Object[] args) {
        callStack.push(new EntryInfo(call_id, receiver, sig_str, args));

        MethodOrCtorSignature methodSignature = getMethodSig(receiver, sig_str);
        foundEntry(receiver, methodSignature, args);
    }

    private void foundExit(int call_id, Object ret_val, Object receiver, String sig_str, Object[] args) {

        popUntilMatchingEntry(sig_str, call_id);

        parseExit(receiver, sig_str, args);
    }

    /**
     * Handle the exit of the method (sig_str, args) called on receiver.
     */
    private void parseExit(Object receiver, String sig_str, Object[] args) {
        MethodOrCtorSignature methodSignature = getMethodSig(receiver, sig_str);
        foundExit(receiver, methodSignature, args);
    }

    // If (sig_str, id) does not match with the top element of callStack,
    // then there has been exceptions thrown, which make some iteration does not
    // hit the code that will pop them.
    private void popUntilMatchingEntry(String signature, int call_id) {
        if (callStack.isEmpty()) {
            return;
        }

        EntryInfo top = callStack.pop();

        // If not matched, keep popping out until getting a match or the call stack is empty.

        // Pops until the frame with this call_id is found; each skipped frame is closed with
        // parseExit so its purity effects are still applied.
        while (!callStack.isEmpty() && top.call_id != call_id) {
            parseExit(top.receiver, top.sig_str, top.args);
            top = callStack.pop();
        }
        // Reached when the stack emptied without a match; the exit has no entry.
        if (callStack.isEmpty() && top.call_id != call_id) {
            throw new IllegalStateException("Unfound entry event for exit. Exit: " + signature + " " + call_id);
        }
    }

    /**
     * Look up the method signature, on the receiver's class when there is a receiver.
     */
    private MethodOrCtorSignature getMethodSig(Object receiver, String sig_str) {
        if (receiver == null) {
            return MethodOrCtorSignature.getMethodDefinition(sig_str);
        }
        else{
            return MethodOrCtorSignature.getMethodDefinition(receiver.getClass(),sig_str);
        }
    }

    public void arrayload(final Object val, final int idx, final Object array) {
        // Events are ignored until class loading finishes and after stop, for every handler below.
        if(!PremainPurity.classLoadingFinished)
            return;
        if(stopped){
            return;
        }

    }

    public void getfield(Object val, Object base, String desc) {
        if(!PremainPurity.classLoadingFinished)
            return;
        if(stopped){
            return;
        }

    }

    public void arraystore(Object array, int idx, Object val) {
        if(!PremainPurity.classLoadingFinished)
            return;
        if(stopped){
            return;
        }

        // The array is marked modified before the write is recorded, so positions are judged
        // against the edges the array had before the store.
        updateModified(array);
        updateOnWrite(array, String.valueOf(idx), val);
    }


    public void putfield(Object base, Object value, String name) {
        if(!PremainPurity.classLoadingFinished)
            return;
        if(stopped){
            return;
        }

        updateModified(base /* base */);

        updateOnWrite(base, name, value);

    }

   public void putstatic(Object value, String desc /* class field */) {
       if(!PremainPurity.classLoadingFinished)
           return;
       if(stopped){
           return;
       }
       // Static writes count as a write to the single global state object.
       updateModified(heap.globalStateInstance()); //target: static variable, which is contained in the global state target
    }

    protected void updateOnWrite(Object modifiedInstance, String fieldName, Object value) {
        heap.fieldWrite(modifiedInstance, fieldName, value);
    }

    public int enter(final int id, final Object base, final Object[] args, String desc) {
        if(!PremainPurity.classLoadingFinished)
            return 0;
        if(stopped){
            return 0;
        }

        // Removed ids are torn down on each entry, before the new frame is recorded.
        gc();

        foundEntry(id, base, removeStatic(desc), args);
        return 0;
    }



    //tear down the heap objects whose ids were reported as removed
    private void gc(){
        // Held while draining, so ids added concurrently to the shared set are not lost or read
        // mid-iteration.
        synchronized(PurityRuntime.removed){
            Iterator<Integer> iter = PurityRuntime.removed.iterator();
            while(iter.hasNext()){
                Integer i = iter.next();
                heap.gc(i);
                iter.remove();
            }
        }
    }

    /**
     * A leading "static " is dropped so entry and exit signatures are looked up the same way.
     */
    private static String removeStatic(String signature) {
        if (signature.startsWith("static "))
            return signature.substring("static ".length());
        else
            return signature;
    }

    public void trace(Object ret_val, Object receiver, Object[] args, String signature, int enter_indent, int call_id){
        if(!PremainPurity.classLoadingFinished)
            return;
        if(stopped){
            return;
        }

        foundExit(call_id, ret_val, receiver, removeStatic(signature), args);

    }

    public void reset(){
        stopped = false;
    }

    public void stop(){
        // Set first so no events are processed while results are written; reset clears it.
        stopped = true;
        try{
            if(this.outputFileName==null){
                System.err.println("No output file name provided");
            }else{
                System.out.println("\n\n Stop called. Writing files to " + outputFileName);
                if (timeOuted > 0) System.out.println("\n\n\t\t\t" + timeOuted + "    Tests were timed out");
                CreatePurityFiles.nonPureAsFileFormat(getImpureParameters()).writeToFile(outputFileName + DYNAMIC_RESULT_NOTPURE_EXTENSION);
                CreatePurityFiles.pureAsFileFormat(getPureParameters()).writeToFile(outputFileName + DYNAMIC_RESULT_PURE_EXTENSION);
                // Execution counts are written as one serialized object; the stream is closed even
                // if writing fails.
                try (ObjectOutputStream countsOut = new ObjectOutputStream(new FileOutputStream(outputFileName + DYNAMIC_RESULT_COUNTS_EXTENSION))) {
                    countsOut.writeObject(getMethodCallCount());
                }
            }
        }catch(IOException e){
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getCallStackString() {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i<callStack.size(); i++){
            result.append("* "+callStack.get(i).toString()+"\n");
        }
        return result.toString();
    }

    public void setOutputFileName(String name) {
        this.outputFileName = name;
    }

    class EntryInfo{
        public int call_id;
        public Object receiver;
        public String sig_str;
        public Object[] args;

        public EntryInfo(int call_id, Object receiver, String sig_str, Object[] args) {
            this.call_id = call_id;
            this.receiver = receiver;
            this.sig_str = sig_str;
            this.args = args;
        }

        @Override
        public String toString(){
            StringWriter results = new StringWriter();
            results.append(sig_str+call_id+" receiver:"+heap.getAbstractionFor(receiver));
            if(args.length>0){
                results.append("Args: ");
                for(int i = 0; i < args.length; i++){
                    results.append(" "+i+":"+heap.getAbstractionFor(args[i]));
                }
            }
            return results.toString();
        }
    }

    /**
     * Counts the timeout before throwing, so stop can report it.
     */
    protected  void handleTestTimeout() {
        timeOuted++;
        throw new TimeOutException("TIME OUT TEST");

    }

    public void setTraceFile(PrintStream stream) {
        // ignore we do not trace to a file in the online tracing organized version
    }

    public void setParameterize(boolean b) {
        // ignore.
    }

}
