/*
 * Open check, push and pull that a distributor needs from each pipe.
 */
package com.wang.Distributor;

public interface Pipe<T extends Cloneable>
{
	public boolean isOpened(Distributor<T> dis);
	
	public void consume(T data);
	
	public T retrieve();
}
