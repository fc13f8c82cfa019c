/*
 * Builds an OfflineHeap from trace events. Each instance field write or array store records that
 * the written object now refers to the written value, and each GC event removes the collected
 * object from the heap. Static field writes are ignored unless a subclass overrides that hook. The
 * heap is created once in the constructor and exposed through getHeap, so other visitors can read
 * it while events are still arriving.
 */
package calvara.purity.reachability;

import calvara.events.ArrayStoreEvent;
import calvara.events.EventVisitor;
import calvara.events.FieldWriteEvent;
import calvara.events.GCEvent;
import calvara.events.StaticFieldWriteEvent;
import calvara.parse.Instance;

/**
 * OfflineHeapConstructionVisitor, when bound to event, updates its stored OfflineHeap object.
 */
public class OfflineHeapConstructionVisitor extends EventVisitor {

    private final OfflineHeap heap;

    public OfflineHeapConstructionVisitor() {
        this.heap = new OfflineHeap();
    }

    public final OfflineHeap getHeap() {
        return heap;
    }

    @Override
    public final void visitFieldWriteEvent(FieldWriteEvent event) {
        updateOnWrite(event.getReceiver(), event.getFullFieldName(), event.getWrittenValue());
    }

    @Override
    public final void visitArrayStore(ArrayStoreEvent event) {
        // The array index is turned into a field name, so a store at index 3 is recorded under the
        // field "3".
        updateOnWrite(event.getArray(), String.valueOf(event.getIndex()), event.getStoredValue());
    }

    protected void updateOnWrite(Instance modifiedInstance, String fieldName, Instance value) {
        // Refreshes the heap's modification time before the object graph changes.
        heap.objectModified();
        heap.getAbstractionFor(modifiedInstance).fieldWrite(fieldName,heap.getAbstractionFor(value));
    }

    @Override
    public final void visitGC(GCEvent event) {
        heap.gc(event.getObjectId());
    }

    @Override
    public void visitStaticFieldWriteEvent(StaticFieldWriteEvent e) {
        // You can override this in derived classes if you want!
    }
}
