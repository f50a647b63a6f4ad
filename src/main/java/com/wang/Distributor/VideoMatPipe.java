/*
 * Pipe open only while a MatDistributor's captureMode is "video", the mode the Distributor
 * constructor applies, so it passes data as soon as it is registered.
 */
package com.wang.Distributor;

public class VideoMatPipe extends MatPipe {

	public VideoMatPipe(FORMAT format, String name) {
		super(format, name);
	}

	@Override
	public boolean isOpened(Distributor<Data> dis) 
	{
		if (!(dis instanceof MatDistributor))
			return false;
		else {
			MatDistributor mdis = (MatDistributor) dis;
			if (mdis.captureMode.equals("video"))
				return true;
			else return false;		
		}
	}
}
