/*
 * Pipe that counts as open only for a MatDistributor whose captureMode is "loi"; any other
 * distributor sees it as blocked.
 */
package com.wang.Distributor;

public class LOIMatPipe extends MatPipe {

	public LOIMatPipe(FORMAT format, String name) {
		super(format, name);
	}
	
	@Override
	public boolean isOpened(Distributor<Data> dis) {
		if (!(dis instanceof MatDistributor))
			return false;
		else {
			MatDistributor mdis = (MatDistributor) dis;
			if (mdis.captureMode.equals("loi"))
				return true;
			else return false;		
		}		
	}
}
