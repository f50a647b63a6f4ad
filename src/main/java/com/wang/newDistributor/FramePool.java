/*
 * Stores checked-in items keyed by their check-in time in milliseconds and returns them through
 * checkOut, dropping through expire any item older than expirationTime or rejected by validate.
 * When nothing usable is left, checkOut returns what the subclass's create gives. checkIn and
 * checkOut both synchronize on the pool object.
 */
package com.wang.newDistributor;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.Iterator;
import java.util.Set;

public abstract class FramePool<T> {
	private ConcurrentLinkedHashMap<Long, T> matPool; 
    private long expirationTime;
	final static private String TAG = "framePool";
	public FramePool(){ 
		this.expirationTime = 3000;// millisecond
		// The map holds at most 1000 entries and evicts entries beyond that.
		this.matPool = new ConcurrentLinkedHashMap.Builder<Long,T>()
				.maximumWeightedCapacity(1000)
				.build();
		return ;
	}
    protected abstract T create();
    public abstract boolean validate(T o);
    public abstract void expire(T o);
    public synchronized T checkOut(){
    	long now = System.currentTimeMillis();
    	if(this.matPool.size() > 0){
        	Set<Long> set = this.matPool.ascendingKeySet();
        	Iterator<Long> iterator = set.iterator();
        	while(iterator.hasNext()){
        		Long key = iterator.next();
        		T t2 = this.matPool.get(key);
            	// Keys are check-in times, so an item checked in at 1000 ms and checked out at
            	// 4500 ms is 3500 ms old, above 3000, and is expired rather than returned.
            	if ((now - key) > expirationTime){ // object has expired
            		this.matPool.remove(key);
                    expire(t2);
                } else {
                    if (validate(t2)) {
                    	this.matPool.remove(key);
                        return (t2);
                    } else {
                    	this.matPool.remove(key);
                        expire(t2);
                    }
                }
        	}
        }  
		return create();
    }
    public synchronized void checkIn(T t){
    	long key = System.currentTimeMillis();
    	// An item checked in within the same millisecond as another takes the next free key.
    	while (this.matPool.putIfAbsent(key, t) != null)
    		key++;
    }
	synchronized public int getSize() {
		return this.matPool.size();
	}
}
