/*
 * Pipe for Data whose pool returns null when empty, so Pipe.retrieve waits on its semaphore, and
 * which opens only for a MatDistributor whose current mode equals this pipe's mode.
 */
package com.wang.newDistributor;

import com.wang.Distributor.Data;

public class MatPipe extends Pipe<Data>{
	private class DataPool extends FramePool<Data>{


		@Override
		protected Data create() {
			return null;
		}

		@Override
		public boolean validate(Data data) {
			return data != null;
		}

		@Override
		public void expire(Data data) {
			data = null;
		}

	}
	public MatPipe(String modeName, String pipeName) {
		super(modeName, pipeName);
		this.pool = new DataPool();
	}

	@Override
	protected boolean isOpened(Distributor<Data> dis) {
		if(!(dis instanceof MatDistributor)){
			return false;
		}
		// A video pipe opens only while the distributor's mode string equals "video".
		if(dis.getDistributorMode().equals(this.getMode())){
			return true;
		}
		return false;
	}
}
