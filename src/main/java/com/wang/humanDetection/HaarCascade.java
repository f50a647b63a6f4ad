/*
 * Runs people detectors and saves as PNG each grayscale image with at least one hit, with a box
 * drawn around every hit. test runs a cascade classifier over video frames, test2 runs OpenCV's
 * default HOG people detector over video frames, and testBox runs a cascade over the JPEG crops
 * numbered under videos/boxs.
 */
package com.wang.humanDetection;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;
import org.opencv.highgui.VideoCapture;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.HOGDescriptor;

public class HaarCascade 
{

	public static int maxWidth = 480;
	public static int maxHeight = 320;
	public static int maxLength = 0;
	
	public static Mat rotateMat;
	
	/**
	 * Loads the native OpenCV library before any Mat or classifier is built.
	 */
	static
	{
		nu.pattern.OpenCV.loadLocally();
	}
	
	public static void main(String[] args)
	{
		// The first argument, when given, names the cascade XML file; otherwise a fixed local path
		// is used.
		String classifierName = args.length > 0 ? args[0] : "/home/devuser/java/OpenCV/opencv-2.4.9/data/hogcascades/hogcascade_pedestrians.xml";
		
		// Runs only test(), with the given cascade file or a HOG cascade, writing annotated frames
		// under videos/hogs.
		test(classifierName, "hogs", "videos/8600062_es-2015-04-21-15-00-02_1_89929.3gp");
	}
	
	public static void testBox(String classifierName) 
	{

		int fileNumber = 1;
		CascadeClassifier classifier = new CascadeClassifier(classifierName);
		
		new File("videos/boxTest").mkdir();
		
		while(true)
		{
			Mat mat = Highgui.imread("videos/boxs/"+(fileNumber++)+".jpg");
			
			// Processes files 1 to 2383; fileNumber has already advanced past the file just read.
			if (mat == null || fileNumber > 2384)
				return;
			
			// BGR-to-gray conversion needs three or four channels, so single-channel images are
			// skipped.
			if (mat.channels() == 1)
				continue;

			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
			
			MatOfRect rects = new MatOfRect();
			
			classifier.detectMultiScale(mat, rects);
			
			for (Rect rect : rects.toArray())
			{
				// On a gray image only the scalar's first component, 0, applies, so the boxes are
				// drawn black.
				Core.rectangle(mat, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), new Scalar(0, 255, 0));				
			}
			
			if (rects.toArray().length > 0)
			{			
				// fileNumber was already advanced, so fileNumber-1 is the source file's number.
				String filename = "zzzzzzz_" +(fileNumber-1)+".png";
				Highgui.imwrite("videos/boxTest/" + filename, mat);
			}
		}
	}

	@SuppressWarnings("unused")
	public static void test2(String location, String videoName)
	{
		HOGDescriptor hog = new HOGDescriptor();
		// Uses the people coefficients bundled with OpenCV, so no classifier file is needed.
		hog.setSVMDetector(HOGDescriptor.getDefaultPeopleDetector());
		
		int count = 0;
		int frameCount = 0;
		
		VideoCapture capture = new VideoCapture(videoName);
		
		File f = new File("videos/"+location);
		// mkdir creates only the last level and its result is ignored, so videos must already
		// exist for imwrite to save anything.
		f.mkdir();
		
		while(true)
		{          
			Mat mat = new Mat();
			
			// frameCount values 0 to 6000 pass, so at most 6001 frames are processed.
			if (!capture.read(mat) || frameCount++ > 6000)
				break;
			
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
			
			MatOfRect rects = new MatOfRect();
			
			hog.detectMultiScale(mat, rects, new MatOfDouble());
			
			
			
			for (Rect rect : rects.toArray())
			{
				Core.rectangle(mat, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), new Scalar(0, 255, 0));				
			}
			
			if (rects.toArray().length > 0)
			{			
				// Names run from 0 upward, and the final count equals the number of saved frames.
				String filename = "zzzzzzz_" +(count++)+".png";
				Highgui.imwrite("videos/"+location+"/"+filename, mat);
			}
			
		}		
		System.out.println(location + " :" + count);
	}
	
	
	public static void test(String classifierName, String location, String videoName)
	{
		CascadeClassifier classifier = new CascadeClassifier(classifierName);
		
		int count = 0;
		int frameCount = 0;
		
		VideoCapture capture = new VideoCapture(videoName);
		
		File f = new File("videos/"+location);
		f.mkdir();
		
		while(true)
		{          
			Mat mat = new Mat();
			
			// Same bound as test2: frameCount values 0 to 6000 pass, so up to 6001 frames are
			// read.
			if (!capture.read(mat) || frameCount++ > 6000)
				break;
			
			// frameCount was already incremented, so this prints 100, 200 and so on as the 100th,
			// 200th frame is read.
			if (frameCount % 100 == 0) 
				System.out.println(frameCount);
			
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
			
			MatOfRect rects = new MatOfRect();
			
			classifier.detectMultiScale(mat, rects);
			
			for (Rect rect : rects.toArray())
			{
				Core.rectangle(mat, new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y + rect.height), new Scalar(0, 255, 0));				
			}
			
			if (rects.toArray().length > 0)
			{			
				String filename = "zzzzzzz_" +(count++)+".png";
				Highgui.imwrite("videos/"+location+"/"+filename, mat);
			}
			
		}		
		System.out.println(location + " :" + count);
	}
}
