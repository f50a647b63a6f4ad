/*
 * For each file in the working directory whose name contains txt, reads it line by line and, at
 * each line containing frame, takes the double-quoted value two lines later as a time. It loads
 * the first jpg in the directory whose name contains that time, draws each following bounding box
 * as a black rectangle labelled with its area, and writes the result as <time>.png in the same
 * directory. Frames without a matching image are skipped.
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

public class ZoneCountDrawBoxes {

	static {
		nu.pattern.OpenCV.loadLocally();
	};

	public static void main(String[] args) {
		File path = new File("./");
		File[] files = path.listFiles();
		if(files == null)
			return;
		
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			if(!fileName.contains("txt"))
				continue;
			System.out.println(fileName);
			File file = files[i].getAbsoluteFile();
			
			int x=0;
			int y=0;
			int w=0;
			int h=0;
			
			try {
				FileInputStream os = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(os));
				String s = reader.readLine();
				System.out.println(s);
				
				while (s != null) {
					if(s.contains("frame")){
						s = reader.readLine();
						System.out.println(s);
						
						s = reader.readLine();
						System.out.println(s);
						
						// The time is the text between the first pair of double quotes, so a line
						// time: "123" yields 123.
						String time = s.split("\"")[1];
						
						// find the jpg image for this frame's time
						File[] pFiles = path.listFiles();
						String matString = null;
						for (int j = 0; j < pFiles.length; j++) {
							String matName = pFiles[j].getName();
							if(matName.contains(time) && matName.contains("jpg")){
								matString = pFiles[j].getAbsolutePath();
								break;
							}
						}
						// With no image, one more line is read and the loop goes back to checking
						// it, so that line may itself start the next frame.
						if(matString == null){
							s = reader.readLine();
							System.out.println(s);
							continue;
							
						}
						System.out.println(matString);
						Mat mat = Highgui.imread(matString);
						
						s = reader.readLine();
						System.out.println(s);
						
						// Layout of each box: a "boundingbox" line, then the x, y, w, h and area
						// lines, then one skipped line. The next line is checked for another box.
						// The list also ends at the end of the file.
						while(s != null && s.contains("boundingbox")){
							s = reader.readLine();
							System.out.println(s);
							
							// Each value is the integer after ": " on its line, as in x: 42.
							x = Integer.parseInt(s.substring(s.indexOf(": ")+2));
							s = reader.readLine();
							System.out.println(s);
							
							y = Integer.parseInt(s.substring(s.indexOf(": ")+2));
							s = reader.readLine();
							System.out.println(s);
							
							w = Integer.parseInt(s.substring(s.indexOf(": ")+2));
							s = reader.readLine();
							System.out.println(s);
							
							h = Integer.parseInt(s.substring(s.indexOf(": ")+2));
							s = reader.readLine();
							System.out.println(s);
							
							int area = Integer.parseInt(s.substring(s.indexOf(": ")+2));
							Core.rectangle(mat, new Point(x,y), new Point(x+w,y+h), new Scalar(0,0,0));
							// Colors are in blue-green-red order, so (0, 0, 255) is red; the area
							// is written at the box's top-left corner.
							Core.putText(mat, String.valueOf(area), new Point(x,y), Core.FONT_HERSHEY_COMPLEX, 0.5, new Scalar(0,0,255));
							s = reader.readLine();
							System.out.println(s);
							s = reader.readLine();
							System.out.println(s);
						}
						
						Highgui.imwrite(path.getAbsolutePath()+"/"+time+".png", mat);
						mat.release();
					}
					
					// After a frame's boxes, this read passes over the line that ended the box
					// list.
					s = reader.readLine();
					System.out.println(s);
						
				}
				reader.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}

}
