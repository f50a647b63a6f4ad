/*
 * Distributor of Data as one lazily created instance; it accepts every pipe and hands each
 * matching pipe the same Data object.
 */
package com.wang.newDistributor;

import com.wang.Distributor.Data;

public class MatDistributor extends Distributor<Data>{
	private static MatDistributor _defaultInstance = null;
	private MatDistributor(String mode){
		super(mode);
		_defaultInstance = this;
	}
	/**
	 * The mode counts only on the first call; later calls return the existing instance whatever
	 * mode they pass.
	 */
	public static MatDistributor getDefaultInstance(String mode){
		if(_defaultInstance == null){
			_defaultInstance = new MatDistributor(mode);
		}
		return _defaultInstance;
	}
	@Override
	protected boolean checkFormat(Data data, Pipe<Data> pipe) {
		return true;
	}
	@Override
	protected boolean releaseData(Data data) {
		data = null;
		return true;
	}
	@Override
	protected Data copyData(Data data) {
		// No copy is made, so every open pipe shares this one object.
		return data;
	}

}
