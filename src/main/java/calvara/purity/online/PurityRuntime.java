package calvara.purity.online;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What instrumented code calls: hands each event of the observed program to the one
 * {@link ITraceHandler} and gives objects their ids. Events are handled one at a time; events
 * that the handler itself causes (by running code of the program) are dropped.
 */
public final class PurityRuntime {

    /**
     * Ids of objects that were garbage collected and are not yet torn down by the handler. Lock
     * the set while using it.
     */
    public static final Set<Integer> removed = new LinkedHashSet<Integer>();

    /**
     * The result passed on the exit of a call to a void method.
     */
    public static final Object VOID = new Object();

    /**
     * Set once by start; every event goes to it.
     */
    private static ITraceHandler handler;

    /**
     * True while the handler runs; one flag suffices since the methods are synchronized.
     */
    private static boolean busy;

    /**
     * Call ids count up from 0 and form the high half of the handle from enter.
     */
    private static int nextCallId = 0;

    /**
     * Ids start at 1; 0 is the not yet constructed object.
     */
    private static int nextObjectId = 1;

    /**
     * Weak references to the objects that have an id, by identity hash code.
     */
    private static final Map<Integer, List<IdReference>> ids = new HashMap<Integer, List<IdReference>>();

    /**
     * Receives the IdReferences whose objects were garbage collected.
     */
    private static final ReferenceQueue<Object> collected = new ReferenceQueue<Object>();

    /**
     * The reference keeps the hash because the object is gone when the reference is dequeued, and
     * the hash is needed to find its bucket.
     */
    private static final class IdReference extends WeakReference<Object> {
        final int hash;
        final int id;

        IdReference(Object o, int hash, int id) {
            super(o, collected);
            this.hash = hash;
            this.id = id;
        }
    }

    private PurityRuntime() {
    }

    /**
     * Sends all later events to the given handler and stops it when the program ends.
     */
    static void start(ITraceHandler newHandler) {
        handler = newHandler;
        Runtime.getRuntime().addShutdownHook(new Thread(PurityRuntime::stop));
    }

    private static synchronized void stop() {
        // busy is never cleared again, so events raised during and after shutdown are dropped.
        busy = true;
        handler.stop();
    }

    /**
     * Called first in the main method of the observed program.
     */
    public static void mainStarted() {
        PremainPurity.classLoadingFinished = true;
    }

    /**
     * The id of the object, given at its first sight and never reused in the run.
     */
    public static synchronized int id(Object o) {
        // Collected objects are purged first, and their ids go to removed for the handler to
        // report.
        for (Object r = collected.poll(); r != null; r = collected.poll()) {
            IdReference ref = (IdReference) r;
            List<IdReference> sameHash = ids.get(ref.hash);
            sameHash.remove(ref);
            if (sameHash.isEmpty())
                ids.remove(ref.hash);
            synchronized (removed) {
                removed.add(ref.id);
            }
        }
        // Identity hash codes can collide. A bucket is therefore a list, and entries are matched
        // by ==.
        int hash = System.identityHashCode(o);
        List<IdReference> sameHash = ids.get(hash);
        if (sameHash == null) {
            sameHash = new ArrayList<IdReference>(1);
            ids.put(hash, sameHash);
        }
        for (IdReference ref : sameHash)
            if (ref.get() == o)
                return ref.id;
        // nextObjectId only grows, so an object that gets the hash of a collected one still gets a
        // fresh id.
        IdReference ref = new IdReference(o, hash, nextObjectId++);
        sameHash.add(ref);
        return ref.id;
    }

    /**
     * Entry of a call; base is null for static calls and constructors. Returns the handle to pass
     * to {@link #exit}: the call id in the high half, the handler's indentation in the low half,
     * negative if the call is not observed.
     */
    public static synchronized long enter(Object base, Object[] args, String desc) {
        // busy means the handler itself caused this call. The -1 makes the matching exit drop out
        // too.
        if (busy)
            return -1;
        busy = true;
        try {
            int id = nextCallId++;
            // The handler's value must not be negative: the int is sign-extended before the OR and
            // would overwrite the id. For example, id 5 and indentation 3 give (5 << 32) | 3 =
            // 21474836483.
            return ((long) id << 32) | handler.enter(id, base, args, desc);
        } finally {
            busy = false;
        }
    }

    /**
     * Normal exit of a call; result is {@link #VOID} for void methods, base the new object for
     * constructors.
     */
    public static synchronized void exit(Object result, Object base, Object[] args, String desc, long handle) {
        // A negative handle comes from a dropped entry, so its exit is dropped as well and entries
        // and exits stay paired.
        if (busy || handle < 0)
            return;
        busy = true;
        try {
            // The low half is the indentation and the high half is the call id.
            handler.trace(result, base, args, desc, (int) handle, (int) (handle >>> 32));
        } finally {
            busy = false;
        }
    }

    public static synchronized void getfield(Object val, Object base, String desc) {
        if (busy)
            return;
        busy = true;
        try {
            handler.getfield(val, base, desc);
        } finally {
            busy = false;
        }
    }

    public static synchronized void putfield(Object base, Object val, String desc) {
        if (busy)
            return;
        busy = true;
        try {
            handler.putfield(base, val, desc);
        } finally {
            busy = false;
        }
    }

    public static synchronized void putstatic(Object val, String desc) {
        if (busy)
            return;
        busy = true;
        try {
            handler.putstatic(val, desc);
        } finally {
            busy = false;
        }
    }

    /**
     * Called before the load; a load that will fail (null array, bad index) is not reported.
     */
    public static synchronized void arrayload(Object array, int idx) {
        // These checks come before the handler call because Array.get would throw here. The
        // program's own load then throws as it would have without instrumentation.
        if (busy || array == null || idx < 0 || idx >= Array.getLength(array))
            return;
        busy = true;
        try {
            handler.arrayload(Array.get(array, idx), idx, array);
        } finally {
            busy = false;
        }
    }

    /**
     * Called after the store.
     */
    public static synchronized void arraystore(Object array, int idx) {
        if (busy)
            return;
        busy = true;
        try {
            // This runs after a store that succeeded, so idx is in range and the stored value is
            // read back.
            handler.arraystore(array, idx, Array.get(array, idx));
        } finally {
            busy = false;
        }
    }
}
