package calvara.purity;

import calvara.purity.online.HeapObject;

/**
 * Heap abstraction that maps concrete instances to heap objects.
 */
public interface IHeap<ConcreteInstance> {

	public HeapObject getAbstractionFor(ConcreteInstance obj);

	public long getLastModificationTime();

	/**
	 * One shared object standing for global state. It is registered on the global-state position
	 * of every call except class initializers.
	 */
	public HeapObject getGlobalStateStub();

}
