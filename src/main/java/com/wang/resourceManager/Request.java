/*
 * One caller's handle on the resource a ResourceManager guards: requestResource queues it and
 * blocks on a semaphore until the manager sets the resource and signals, and releaseResource
 * passes the resource on to the next queued request.
 */
package com.wang.resourceManager;

import java.util.concurrent.Semaphore;

public class Request<T> {
	private ResourceManager<T> resourceManager = null;
	private T resource;
	private Semaphore sem = null;
	
	protected Request(ResourceManager<T> resourceManager){
		this.sem = new Semaphore(0);
		this.resource = null;
		this.resourceManager = resourceManager;
		return;
	}
	protected void setResource(T resource){
		this.resource = resource;
	}
	protected void signalSemaphore(){
		this.sem.release();
	}
	
	public T requestResource(){
		return requestResource(false);
	}
	
	public T requestResource(boolean isPrior){
		// A request that already holds the resource returns it at once without queueing again.
		if (this.resource != null){
			return this.resource;
		}
		try {
			this.resourceManager.addRequest(this,isPrior);
			this.sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return this.resource;
	}
	
	public void releaseResource(){
		this.resourceManager.handleNextRequest(this);
	}
	
	public void destroyResource(){
		this.resourceManager.destroyResource(this);
	}
	
}
