package com.wang.newDistributor;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Fans each item out to every pipe whose isOpened accepts this distributor's current mode. Pipes
 * are keyed by name, so a second pipe with the same name replaces the first in allPipes.
 */
public abstract class Distributor<T> {

	private ConcurrentHashMap<String, Pipe<T>> passthroughPipes;				// the list which contains all pipes which allow data to come in

	private ConcurrentHashMap<String, Pipe<T>> blockPipes;			// the list which contains all pipes which will not take more data in

	private ConcurrentHashMap<String, Pipe<T>> allPipes;		// the list which contains all pipes that have registered to the Distributor
	
	private String captureMode; // the current capture mode of this distributor
	
	public Distributor(String mode){
		this.passthroughPipes = new ConcurrentHashMap<String, Pipe<T>>();
		this.blockPipes = new ConcurrentHashMap<String, Pipe<T>>();
		this.allPipes = new ConcurrentHashMap<String, Pipe<T>>();
		// The maps are still empty here, so this call only sets the mode.
		this.applyConfig(mode);
	}
	/*
	 * A pipe is the mode getter for a module, modules who's mode name matches a distributor's captureMode can fetch data from the distributor;
	 */
	public synchronized void registerPipeToDistributor(Pipe<T> p){
		if (p == null){
			return;
		}
		String name = p.getName();
		if(this.allPipes != null){
			this.allPipes.put(name, p);
		} else {
			return;
		}
		// The pipe's list is decided by the mode at registration time. It only moves again on the
		// next applyConfig.
		if (this.isPipeThrough(p)){
			this.passthroughPipes.put(name, p);
			this.blockPipes.remove(name);
		} else {
			this.blockPipes.put(name, p);
			this.passthroughPipes.remove(name);
		}
	}
	public synchronized void unregisterPipeFromDistributor(String pipeName){
		if(this.allPipes != null){
			this.allPipes.remove(pipeName);
		}
		if(this.passthroughPipes != null){
			this.passthroughPipes.remove(pipeName);
		}
		if(this.blockPipes != null){
			this.blockPipes.remove(pipeName);
		}
	}
	
	public synchronized boolean toDistribute(T data){
		if(data != null){
			if(this.passthroughPipes != null && !this.passthroughPipes.isEmpty()){
				for(String name : this.passthroughPipes.keySet()){
					Pipe<T> p = this.passthroughPipes.get(name);
					if(p != null && checkFormat(data, p)){
						// A reader waits only when its pool was empty, so one permit is released
						// as the pool goes from empty to holding an item.
						if(p.getSize() == 0){
							System.out.println("Data consumed by "+name+" @"+p);
							p.consume(this.copyData(data));
							p.signalSemaphore();
						} else {
							System.out.println("Data consumed by "+name+" @"+p);
							p.consume(this.copyData(data));
						}
					}
				}
			}
			return this.releaseData(data);
		}
		return false;
	}
	/*
	 * Purpose
	 * 	: check the distributor's format requirements for each Pipe's application
	 * Remark
	 * 	: Accepts everything by default; child classes may override it
	 */
	protected boolean checkFormat(T data, Pipe<T> pipe) {
		
		return true;
	}
	/**
	 * Each open pipe receives the result of its own call.
	 */
	protected abstract T copyData(T data);
	
	protected synchronized String getDistributorMode(){
		return this.captureMode;
	}
	
	protected boolean releaseData(T data) {
		data = null;
		return true;
	}
	
	public synchronized boolean applyConfig(String mode){
		this.captureMode = mode;
		// Pipes closed under the new mode are held aside until the block list has been scanned, so
		// they are not checked a second time there.
		ConcurrentHashMap<String, Pipe<T>> stagingList = new ConcurrentHashMap<String, Pipe<T>>();
		for(String name : this.passthroughPipes.keySet()){
			Pipe<T> p = this.passthroughPipes.get(name);
			if(p != null && !p.isOpened(this)){
				stagingList.put(name, p);
				this.passthroughPipes.remove(name);
			}
		}
		for(String name : this.blockPipes.keySet() ){
			Pipe<T> p = this.blockPipes.get(name);
			if(p != null && p.isOpened(this)){
				this.passthroughPipes.put(name, p);
				this.blockPipes.remove(name);
			}
		}
		this.blockPipes.putAll(stagingList);
		return true;
		
	}
	private boolean isPipeThrough(Pipe<T> pipe){
		if (pipe == null){
			return false;
		}
		return pipe.isOpened(this);
		
	}

}
