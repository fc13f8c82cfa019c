/*
 * Target of Event.accept: each event kind calls its own visit method here, and because every
 * method is empty a subclass overrides only the kinds it handles.
 */
package calvara.events;

/**
 * Visits events by their kind; every visit method does nothing unless overridden.
 */
public class EventVisitor {

    public void visitMethodOrCtorEntryEvent(MethodOrCtorEntryEvent event) {
    }

    public void visitMethodExitEvent(MethodExitEvent event) {
    }

    public void visitCtorExitEvent(CtorExitEvent event) {
    }

    public void visitFieldReadEvent(FieldReadEvent event) {
    }

    public void visitFieldWriteEvent(FieldWriteEvent event) {
    }

    public void visitStaticFieldWriteEvent(StaticFieldWriteEvent event) {
    }

    public void visitArrayLoad(ArrayLoadEvent event) {
    }

    public void visitArrayStore(ArrayStoreEvent event) {
    }

    public void visitGC(GCEvent event) {
    }
}
