/*
 * Base Data pipe that stores each consumed item in a concurrent queue until it is picked up;
 * subclasses only decide when the pipe is open.
 */
package com.wang.Distributor;

import java.util.concurrent.ConcurrentLinkedDeque;

public abstract class MatPipe implements Pipe<Data> {
	
	public static enum FORMAT 
	{
		FRAME_GRAY,
		FRAME_RGBA,
		FRAME_RGB,
		FRAME_YUV82SP,
		FRAME_YUV82P
	}
	
	/****** Dynamic states of this pipe *******/
	
	public String name;

	/**
	 * Actual Mat pipe to store data.
	 */
	private ConcurrentLinkedDeque<Data> queue;
	
    
    public MatPipe(FORMAT format, String name)
    {
		this.name = name;
		queue = new ConcurrentLinkedDeque<Data>();
    }
	
	@Override
	public void consume(Data i) {
		queue.add(i);
	}

	@Override
	public Data retrieve() {
		// Gives back the oldest item first, or null when the queue is empty.
		return queue.poll();
	}
}
