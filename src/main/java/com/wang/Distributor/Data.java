package com.wang.Distributor;

/**
 * The item that both distributors carry.
 */
public class Data implements Cloneable {

	private int value;

	public Data(int value) {
		this.value = value;
	}
}
