package com.wang.newDistributor;

import java.util.concurrent.Semaphore;

/*
 * pipe is use to receive data form a distributor once that pipe is opened;
 */
public abstract class Pipe<T> {

	private String mode;
	private Semaphore sem;
	private String name;
	/**
	 * Set by subclasses. consume, getSize and retrieve all need it non-null.
	 */
	protected FramePool<T> pool;
	
	public Pipe(String modeName, String pipeName){ // mode is a pipe specific of its fetching origin
		// Starts with no permits, so the first wait blocks until the distributor signals.
		this.sem = new Semaphore(0);
		this.mode = modeName;
		this.name = pipeName;
	}

	public String getName() {
		return name;
	}
	public String getMode(){
		return mode;
	}
	protected void signalSemaphore(){
		this.sem.release();
		return;
	}

	protected abstract boolean isOpened(Distributor<T> distributor);
	protected void consume(T data){
		pool.checkIn(data);
	}
	protected int getSize(){
		return pool.getSize();
	}
	/*
	 * Usage
	 * 	: use distributor's method toDistribute to send data into the distributor which will be processed by this method 
	 * Remark
	 *  : blocks until the pool hands out a non-null item
	 */
	public T retrieve(){
		T t = pool.checkOut();
		// Null means the pool gave nothing, so wait for a permit and try again. An interrupt is
		// printed and the wait repeats.
		while(t == null){
			try {
				this.sem.acquire();
				t = pool.checkOut();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return t;
	}

}
