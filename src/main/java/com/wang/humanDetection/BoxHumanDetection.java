/*
 * Learns a background model from the start of a fixed video, then saves a crop around each large
 * moving blob in later frames as a numbered JPEG under videos/boxs. main feeds frames one at a
 * time into sensorTracking, which shares the trained subtractor and numbers its files through the
 * static count.
 */
package com.wang.humanDetection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.highgui.VideoCapture;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractorMOG;

public class BoxHumanDetection 
{
	static
	{
		nu.pattern.OpenCV.loadLocally();
	}
	
	private static final int FRAME_COUNT_FOR_BACKGROUND = 1000;
	
	private static final int MIN_AREA = 1000;
	
	private static int count = 0;

	public static void main (String[] args)
	{

		
		File f = new File("videos/boxs");
		
		f.mkdir();
		
		Mat mat = new Mat();
		BackgroundSubtractorMOG fgbg = null;
		
		// This local count shadows the static field and only counts frames; after a full training
		// pass it is 1001, which leaves up to 4999 tracked frames.
		int count = 0;
		
		if (fgbg == null){
			// History of 200 frames, 10 mixture components, background ratio 0.0001.
			fgbg = new BackgroundSubtractorMOG(200, 10, 0.0001);
		}
		
		VideoCapture capture = new VideoCapture();
		capture.open("videos/8600062_es-2015-04-21-15-00-02_1_89929.3gp");
		
		capture.read(mat);
		
		// Build-up background statistics.
		while(count++ < FRAME_COUNT_FOR_BACKGROUND && mat != null && !mat.empty())
		{
			Imgproc.blur(mat, mat, new Size(3, 3));
			Mat fgmask = new Mat();
			fgbg.apply(mat, fgmask, 0.001 );
			fgmask.release();
			fgmask = null;
			capture.read(mat);
		}
		
		while(mat != null && !mat.empty() && count++ < 6000)
		{
			sensorTracking(fgbg, mat);
			capture.read(mat);
		}
	}


	@SuppressWarnings("unused")
	private static void sensorTracking(BackgroundSubtractorMOG fgbg, Mat mat) {

		Mat tempMat = new Mat();
		
		Imgproc.blur(mat, tempMat, new Size(3, 3));

		Mat fg = new Mat();
		
		fgbg.apply(tempMat, fg, 0.001);
		
		tempMat.release();
		tempMat = null;
		
		try 
		{
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			
			Imgproc.blur(fg, fg, new Size(3, 3));
			
			Mat contoured = fg.clone();
			
			// findContours may modify the image it scans, so it gets a copy and fg keeps the mask
			// for pixel counting.
			Imgproc.findContours(contoured, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
			
			contoured.release();
			contoured = null;
			
			for (MatOfPoint cont : contours)
			{
				Rect box = Imgproc.boundingRect(cont);
				
				int area_p = 0;
				// Counts nonzero mask pixels inside the bounding box, not the contour's own area;
				// for example, a 40×30 box needs more than 1000 of its 1200 pixels set.
				for (int i = box.y; i < box.y + box.height; i++)
				{
					for (int j = box.x; j < box.x + box.width; j++)
					{
						byte[] temp = new byte[1];
						
						fg.get(i, j, temp);
						
						if (temp[0] != 0)
							area_p++;
					}
				}
				
				if (area_p > MIN_AREA)
				{
					count++;
					// The crop adds a 20-pixel margin on each side, cut at the frame's edge.
					Mat m = mat.submat(Math.max(box.y-20, 0), Math.min(box.y + box.height+20, mat.rows()), Math.max(box.x-20, 0), Math.min(box.x+box.width+20, mat.cols()));
					Highgui.imwrite("videos/boxs/" +count+".jpg", m);
				} else {
					box = null;
				}
			}
			
			contours.clear();
			contours = null;
		
		} catch (Exception e) {
		}
		
		fg.release();
		fg = null;
		// Frees the caller's pixel data; the caller keeps its Mat object, and capture.read refills
		// it.
		mat.release();
		mat = null;
	}
}
