package com.wang.resourceManager;

import java.util.LinkedList;

/**
 * Lends one resource to one request at a time. The head of requestQueue is the holder and the rest
 * wait in order.
 */
public class ResourceManager<T> {
	private LinkedList<Request<T>> requestQueue = null;
	private Object queueLock = null;
	private T resource;
	public ResourceManager(T resource){
		this.requestQueue = new LinkedList<Request<T>>();
		this.resource = resource;
		this.queueLock = new Object();
		return ;
	}
	/*
	 * Purpose
	 * 	: create a request for the caller
	 * Return
	 * 	: a new request bound to this manager, or null once the resource has been destroyed
	 */
	public Request<T> createRequest(){
		if(this.requestQueue == null){
			return null;
		}
		return new Request<T>(this);
	}
	
	// destroy the given resource
	protected void destroyResource(Request<T> request){
		if (request == null){
			return;
		}
		synchronized (this.queueLock) {
			if(this.requestQueue == null){
				return;
			}
			// Only the current holder may destroy the resource.
			if(!isCurrentRequest(request)){
				return;
			}
			for(Request<T> r : this.requestQueue){
				r.setResource(null);
				// The holder is not waiting, so only the others are woken, each with null.
				if (r != request){
					r.signalSemaphore();
				}
			}
			this.resource  = null;
			this.requestQueue.clear();
			// A null queue marks the resource as destroyed, and every method checks for it first.
			this.requestQueue = null;
		}
	}
	
	// add a request to the queue if exist
	protected void addRequest(Request<T> request,boolean isPrior){
		if(request == null){
			return;
		}
		synchronized (this.queueLock) {
			// check status first, refuse request if there is no resource
			if(this.requestQueue == null){
				request.setResource(null);
				request.signalSemaphore();
				return;
			}
			// With an empty queue, the new request becomes the holder at once.
			if(this.requestQueue.size() == 0){
				this.requestQueue.offer(request);
				this.handleNextRequest(null);
			}else if(isPrior){
				// Index 1 is just behind the holder, so a later priority request goes ahead of
				// earlier ones.
				this.requestQueue.add(1, request);
			}else{
				this.requestQueue.offer(request);
			}
		}
		return;
	}
	
	protected void handleNextRequest(Request<T> lastRequest){
		synchronized (this.queueLock) {
			if (this.requestQueue == null){
				return;
			}
			if (lastRequest != null){
				// A request that is not the holder is only taken out of the queue, as a cancel.
				if(!isCurrentRequest(lastRequest)){//invalid operation
					this.requestQueue.remove(lastRequest);
					lastRequest.setResource(null);
					return;
				}
				this.requestQueue.removeFirst();
				lastRequest.setResource(null);
			}
			// Grants the resource to the new head, if there is one. When the queue empties, the
			// resource stays with the manager.
			Request<T> currentRequest = this.requestQueue.peekFirst();
			if(currentRequest != null){
				currentRequest.setResource(this.resource);
				currentRequest.signalSemaphore();
			}
		}
	
	}
	private boolean isCurrentRequest(Request<T> request){
		if(this.requestQueue.peekFirst() == request){
			return true;
		}
		return false;
	}
	
}
