/*
 * Mode names that a distributor and its pipes compare to decide which pipes receive data.
 */
package com.wang.newDistributor;

public class SharedContext {
	public static final String  MODE_VIDEO = "video";
	public static final String  MODE_LOI = "loi";
	public static final String  MODE_ZONE_COUNT = "zoneCount";
	public static final String  MODE_TRACKING = "tracking";
	
	public static final String  MODE_INSTALLATION = "installation";
}
