/*
 * A fixed ring of four objects, made up front by a factory and reused. A producer fills the slot
 * from peekWriteSlot and then calls commit, and a consumer reads the slot from peekReadSlot and
 * then calls release. count tracks filled slots, so peekWriteSlot returns null when all four are
 * full and peekReadSlot returns null when none are; commit and release then do nothing.
 */
package com.selvirex.RayViewer;

public final class ObjectPool {
	private final Object[] pool;
	private final int capacity;
	private final ObjectFactory factory;
	private int writeIndex;
	private int readIndex;
	private int count;

	public ObjectPool(ObjectFactory factory){
		this.factory = factory;
		pool = new Object[4];
		for (int i=0; i < 4; ++i) {
			pool[i] = factory.obtain();
		}
		capacity = 4;
		this.writeIndex = 0;
		this.readIndex = 0;
		this.count = 0;
	}

	public final void releaseAll(){
		// recycles all pooled objects through the factory
		for (int i=0; i < this.capacity; ++i){
			if (this.pool[i] != null) {
				this.factory.recycle(this.pool[i]);
				this.pool[i] = null;
			}
		}
	}

	public final synchronized int size() {
		return this.count;
	}

	public final synchronized Object peekWriteSlot(){
		if (this.count < this.capacity){
			return this.pool[this.writeIndex];
		} else {
			return null;
		}
	}

	public final synchronized void commit(){
		if (this.count < this.capacity){
			this.writeIndex++;
			if (this.writeIndex == this.capacity){
				this.writeIndex = 0;
			}
			this.count++;
		}
	}

	public final synchronized Object peekReadSlot(){
		if (this.count > 0){
			return this.pool[this.readIndex];
		} else {
			return null;
		}
	}

	public final synchronized void release(){
		if (this.count > 0){
			this.readIndex++;
			if (this.readIndex == this.capacity){
				this.readIndex = 0;
			}
			this.count--;
		}
	}
}
