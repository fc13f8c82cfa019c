package calvara.purity.online;

import calvara.purity.IHeap;

public final class OnlineHeapObject extends HeapObject<Object>{

    /**
     * Integer class, null is represented by -1
     */
    private final Integer realHashCode;

    /**
     * A hashCode of -1 makes this the null abstraction.
     */
    public OnlineHeapObject(Class<?> realClazz, int hashCode, IHeap<Object> heap) {
        super(realClazz, heap);
        this.realHashCode = hashCode;
    }

    @Override
    public String toString(){
        return realHashCode+":"+getObjectClass().getSimpleName();
    }

    @Override
    public boolean isNull(){
        return realHashCode.intValue() == -1;
    }
}
