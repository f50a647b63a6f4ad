/*
 * Finds which of zone_count_height equal zones along dst_height holds the vertical center y +
 * height/2 of a box, using fixed values, and prints the center, zone step and index.
 */
package com.wang;

public class Test {

	static {
		nu.pattern.OpenCV.loadLocally();
	}

	public static void main(String[] args) {
		int dst_height = 1;
		int y=10;
		int height=0;
		int zone_count_height =10;
		double  tempHeight=y+height*1.0/2;

		double zone_height_gradiant=(zone_count_height * 1.0)/(dst_height*1.0) ;
		
		int zone_num=0;
		
		// last zone whose start lies above the box center
		for(int k=0;k<dst_height;k++){
			
			if(zone_height_gradiant*k>=tempHeight){
				break;
			}
			zone_num=k;
		}
		
		System.out.println(tempHeight);
		System.out.println(zone_height_gradiant);
		System.out.println(zone_num);
	}

	
}
