package calvara.purity.online;

import calvara.purity.IHeap;

public final class OnlineHeapObject extends HeapObject<Object>{

    /**
     * Object id, null is represented by -1
     */
    private final Integer id;

    /**
     * An id of -1 makes this the null abstraction.
     */
    public OnlineHeapObject(Class<?> realClazz, int id, IHeap<Object> heap) {
        super(realClazz, heap);
        this.id = id;
    }

    @Override
    public String toString(){
        return id+":"+getObjectClass().getSimpleName();
    }

    @Override
    public boolean isNull(){
        return id.intValue() == -1;
    }
}
