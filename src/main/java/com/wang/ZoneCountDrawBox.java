/*
 * Draws boxes from a text file onto an image in the working directory and saves the result as
 * tta.png. It picks a file whose name contains data-combined-zone_count and an image whose name
 * contains data-combined-image, the last match winning, and returns early if either is missing.
 * Each line containing x: starts a record of "key: value" lines, the first four giving x, y, width
 * and height of a black rectangle.
 */
package com.wang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;

public class ZoneCountDrawBox {

	static {
		nu.pattern.OpenCV.loadLocally();
	};

	public static void main(String[] args) {
		File path = new File("./");
		File[] files = path.listFiles();
		if(files == null)
			return;
		String fileString = null;
		String matString = null;
		for (int i = 0; i < files.length; i++) {
			if(files[i].getName().contains("data-combined-zone_count")){
				fileString = files[i].getAbsolutePath();
			}
			if(files[i].getName().contains("data-combined-image")){
				matString = files[i].getAbsolutePath();
			}
		}
		
		if(fileString== null || matString == null)
			return;
		System.out.println(fileString);
		System.out.println(matString);
		File file = new File(fileString);
		Mat mat = Highgui.imread(matString);
		
		int x=0;
		int y=0;
		int w=0;
		int h=0;
		
		try {
			FileInputStream os = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(os));
			String s = reader.readLine();
			int count = 0;
			// Reading stops at the second line containing frame, so only boxes before it are
			// drawn; after a record, its last line is the one checked for frame.
			while (s != null) {
				if(s.contains("x:")){
					// The value is the integer after ": " on the line, as in x: 42.
					x = Integer.parseInt(s.substring(s.indexOf(": ")+2));
					s = reader.readLine();
					
					y = Integer.parseInt(s.substring(s.indexOf(": ")+2));
					s = reader.readLine();
					
					w = Integer.parseInt(s.substring(s.indexOf(": ")+2));
					s = reader.readLine();
					
					h = Integer.parseInt(s.substring(s.indexOf(": ")+2));
					s = reader.readLine();
					
					Integer.parseInt(s.substring(s.indexOf(": ")+2));
					Core.rectangle(mat, new Point(x,y), new Point(x+w,y+h), new Scalar(0,0,0));
				}
				if(s.contains("frame"))
					count++;
				if(count == 2)
					break;
				s = reader.readLine();
			}
			reader.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Highgui.imwrite("tta.png", mat);
		mat.release();
	}

}
