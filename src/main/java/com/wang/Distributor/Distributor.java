package com.wang.Distributor;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * A generic data distributor with plug-in mechanism, which can help distribute
 * the data from single source to other algorithm units or consumers. There are
 * different types of data sent through the pipes. An abstract distributor class
 * is instantiated for each specific type of data, such as Video Frame or LOI
 * data, and provides the data distribution service by associated pipes. We may
 * use configuration mechanism to help us to easier estimate the output in
 * different system settings.
 * 
 * With hash maps to keep record about each pipe, the distribution cost
 * should be negligible compare to data processing.
 * 
 *
 */
public abstract class Distributor<T extends Cloneable> {

	/**
	 * Contain all pipes for all possible configuration settings, such as "Video"
	 * or "LOI" mode. We have extracted these pipes into different maps based
	 * on whether a pipe is opened or blocked as a pass-through pipe in current
	 * configuration setting. 
	 */
	protected ConcurrentHashMap<String, Pipe<T>> passthroughPipes;
	protected ConcurrentHashMap<String, Pipe<T>> blockPipes;	
	protected ConcurrentHashMap<String, Pipe<T>> allPipes;

	public Distributor() {

		passthroughPipes = new ConcurrentHashMap<String, Pipe<T>>();

		blockPipes = new ConcurrentHashMap<String, Pipe<T>>();

		allPipes = new ConcurrentHashMap<String, Pipe<T>>();

		// applyConfig is abstract and runs inside the base constructor, before any subclass
		// constructor body. The three maps must already exist because MatDistributor iterates them
		// there.
		applyConfig("video");
	}

	/**
	 * Register a new Pipe of given name to the Distributor.
	 * 
	 * @param pipeName
	 * @param p
	 */
	public void registerPipeToDistributor(String pipeName, Pipe<T> p) {

		if (null != allPipes){
			// ConcurrentHashMap rejects null keys and values, so a null name or pipe throws here
			// before any map changes. A pipe's side is chosen once, against the current
			// configuration; only applyConfig moves it later.
			allPipes.put(pipeName, p);
			if (isPipeThrough(p)) {
				passthroughPipes.put(pipeName, p);
			} else {
				blockPipes.put(pipeName, p);
			}
		}
	}

	/**
	 * Remove an existing pipe from distributor.
	 * 
	 * @param pipeName
	 */
	public void unregisterPipeFromDistributor(String pipeName) {

		// Removing an unknown name is a no-op in each map.
		if (null != allPipes)
			allPipes.remove(pipeName);
		
		if (null != passthroughPipes)
			passthroughPipes.remove(pipeName);
		
		if (null != blockPipes)
			blockPipes.remove(pipeName);
	}

	/**
	 * distribute a set of input data to all pass-through pipes. Always returns
	 * true.
	 * 
	 * @param data
	 * @return
	 */
	public synchronized boolean toDistribute(T data) {

		// Null data or no open pipes still counts as success; the result never reports failure.
		if (null == data || passthroughPipes == null || passthroughPipes.isEmpty())
			return true;

		// The keySet view is weakly consistent, so a pipe added or removed during the loop may or
		// may not get this item. Every pipe receives the same data reference.
		for (String name : passthroughPipes.keySet()) {

			Pipe<T> p = passthroughPipes.get(name);
			if (p != null){
				System.out.println("Data consumed by " + name + " @" + p);
				p.consume(data);
			}
		}

		return true;
	}

	/**
	 * check whether a pipe should be a pass-through pipe with given configuration
	 * setting.
	 * 
	 * @param pipe
	 * @return
	 */
	private boolean isPipeThrough(Pipe<T> pipe) {
		// A null pipe counts as blocked.
		return (pipe == null) ? false : pipe.isOpened(this);
	}

	/**
	 * change the distributor status to meet requirement of given configuration. False
	 * will be return in case failure happens.
	 * 
	 * @return
	 */
	public abstract boolean applyConfig(String configName);
}
