package com.wang.tracking;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.highgui.Highgui;
import org.opencv.highgui.VideoCapture;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.video.BackgroundSubtractorMOG;
import org.opencv.video.Video;

public class EditedTracking {
	
	private static BackgroundSubtractorMOG fgbg;
	private static Mat prev_gray;
	private static List<List<Point>> tracks;
	private static int count = 0;
	private static CascadeClassifier classifier;
	
	//load OpenCV2.4.9 at the beginning of the class
	static {
		//path of the OpenCV library
		//it is different with different OS
		
		nu.pattern.OpenCV.loadLocally();

    }
	
    
    public static void main(String[] args) {
    	
    	//load the HOG cascade classifier, the path is the path of the classifier file
    	String classifierName = args.length > 0 ? args[0] : "/home/jdoe/java/OpenCV/opencv-2.4.9/data/hogcascades/hogcascade_pedestrians.xml";
    	
    	classifier = new CascadeClassifier(classifierName);
    	
    	//protocol buffer that output the features
    	TrackingVideoData.Video.Builder videoMsg = TrackingVideoData.Video.newBuilder();
    	
    	//build the background subtractor
    	fgbg = new BackgroundSubtractorMOG(200, 10, 0.0001);
    	//a Mat that save the previous frame in gray scale
    	prev_gray = new Mat();
    	//a collection that save the trace of tracked points found by optical flow algo
    	tracks = new ArrayList<List<Point>>();
    	//when true, frames up to 1600 are only used to train the background subtractor
    	boolean isFirstTime = true;
    	
    	//open the video file (3gp)
    	VideoCapture capture = new VideoCapture();
    	capture.open("8600062_es-2015-04-21-15-00-02_1_89929.3gp");
    	
    	Mat mat = new Mat();
    	capture.read(mat);
    	int c = 0;
    	
    	videoMsg.setTime("2015-12-15-09-09-09");
		// Stops on an empty frame or once count reaches 13451.
		while (mat != null && mat.width() != 0 && mat.height() != 0 && count < 13451) {
			sensorTracking(videoMsg, mat, isFirstTime, classifier);
			capture.read(mat);
			// Post-increment prints 1, 101, 201 and so on.
			if (c++ % 100 == 0)
				System.out.println(c);
			if (c > 13401)
				System.out.println(c);
		}
    	
    	videoMsg.setIndex(1);
		videoMsg.setIsOver(1);
		System.out.println(videoMsg.getFrameCount() + "!!!");
		File file = new File("test3.info");
		try (FileOutputStream output = new FileOutputStream(file)) {
			videoMsg.build().writeTo(output);
			videoMsg.clearFrame().clearIndex().clearTime().clear();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Strict comparisons: points on a box edge count as outside.
     */
    private static boolean box_contains(Rect box, Point p){
    	if (p.x > box.x && p.y > box.y && p.x < box.x + box.width && p.y < box.y + box.height){
    		return true;
    	}else{
    		return false;
    	}
    }
	
	/**
	 * Consumes the given tracks and clears that list; returns the tracks that passed the check and
	 * still end strictly inside some box, each extended by one point, plus single-point tracks
	 * seeded when count is a multiple of 5.
	 */
	private static List<List<Point>> loi_process(List<List<Point>> tracks, Mat frame_gray, Mat prev_gray, List<Rect> bounding_boxes, int count){
		List<List<Point>> new_tracks = new ArrayList<List<Point>>();
		// On the first tracked frame prev_gray is still empty, but tracks is empty too, so optical
		// flow is not called.
		if (tracks.size() > 0) {
			TermCriteria termcrit = new TermCriteria(TermCriteria.COUNT | TermCriteria.EPS, 10, 0.03);
			Point[] p0_arr = new Point[tracks.size()];
			for (int i = 0; i < tracks.size(); i++){
				List<Point> p_list = tracks.get(i);
				p0_arr[i] = p_list.get(p_list.size() - 1);
			}
			MatOfPoint2f p0 = new MatOfPoint2f(p0_arr);
			MatOfPoint2f p1 = new MatOfPoint2f();
			MatOfPoint2f p0r = new MatOfPoint2f();
			// Status and error outputs are discarded; reliability comes only from the backward
			// pass below.
			Video.calcOpticalFlowPyrLK(prev_gray, frame_gray, p0, p1, new MatOfByte(), new MatOfFloat(), new Size(15, 15), 2, termcrit, 0, 0.0001);
			Video.calcOpticalFlowPyrLK(frame_gray, prev_gray, p1, p0r, new MatOfByte(), new MatOfFloat(), new Size(15, 15), 2, termcrit, 0, 0.0001);
			Point[] p1_arr = p1.toArray();
			p1.release();
			p1 = null;
			Point[] p0r_arr = p0r.toArray();
			p0r.release();
			p0r = null;
			Boolean[] good_list = new Boolean[p1_arr.length];
			for (int i = 0; i < p1_arr.length; i++){
				// Forward-backward check: a point is kept only if tracking it back from the new
				// frame lands within 1 px of where it started on both axes.
				good_list[i] = !(Math.abs(p0_arr[i].x - p0r_arr[i].x) > 1);
				good_list[i] = good_list[i] && !(Math.abs(p0_arr[i].y - p0r_arr[i].y) > 1);
			}
			p0_arr = null;
			p0r_arr = null;
			for (int i = 0; i < tracks.size(); i++){
				List<Point> p_list = tracks.get(i);
				if (good_list[i]){
					Boolean flag = false;
					for (Rect box : bounding_boxes){
						if (box_contains(box, p1_arr[i])){
							flag = true;
						}
					}
					if (!flag){
						p_list.clear();
						p_list = null;
					}else {
						p_list.add(p1_arr[i]);
						new_tracks.add(p_list);
						p_list = null;
					}
				}else {
					p_list.clear();
					p_list = null;
					
				}
			}
			p0.release();
			p0 = null;
			p1_arr = null;
			good_list = null;
		}
		
		tracks.clear();
		tracks = null;
		if (count % 5 == 0) {
			// The mask is 255 everywhere except 5 px discs at current track ends, so new corners
			// are not found on points already being tracked.
			Mat mask = Mat.ones(frame_gray.rows(), frame_gray.cols(), frame_gray.type());
			Core.multiply(mask, new Scalar(255), mask);
			for (List<Point> tr : new_tracks) {
				Core.circle(mask, tr.get(tr.size() - 1), 5, new Scalar(0), Core.FILLED);
			}
			MatOfPoint p = new MatOfPoint();
			Imgproc.goodFeaturesToTrack(frame_gray, p, 500, 0.3, 7, mask, 7, false, 0.04);
			Point[] p_arr = p.toArray();
			p.release();
			p = null;
			for (int i = 0; i < p_arr.length; i++) {
				Boolean flag = false;
				for (Rect box : bounding_boxes) {
					if (box_contains(box, p_arr[i])) {
						flag = true;
					}
				}
				if (flag) {
					List<Point> temp = new LinkedList<Point>();
					temp.add(p_arr[i]);
					new_tracks.add(temp);
				}
			}
			p_arr = null;
			mask.release();
			mask = null;
			return new_tracks;
		} else {
			return new_tracks;
		}
	}

	static int shapeCount = 0;
	
	private static boolean sensorTracking(TrackingVideoData.Video.Builder videoMsg, Mat m, boolean isFirstTime, CascadeClassifier classifier) {
		
		count++;
		if (count > 50) {
			Mat mat = m.clone();
			
			//blur the image
			
			Imgproc.blur(mat, mat, new Size(3,3));
			Mat fgmask = new Mat();
			fgbg.apply(mat, fgmask, 0.001);
			// isFirstTime is always true from main, so frames 51 to 1600 only train the background
			// subtractor.
			if (count > 1600 || isFirstTime == false){
				try{
					TrackingVideoData.Frame.Builder frameMsg = TrackingVideoData.Frame.newBuilder();
					// count was already incremented, so this stores a zero-based frame index, e.g.
					// 1600 for the 1601st call.
					frameMsg.setCount(count - 1);
					
					List<Rect> BoundingBoxes = new ArrayList<Rect>();
					List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
					Imgproc.blur(fgmask, fgmask, new Size(3,3));
					Mat contoured = fgmask.clone();
					//find contours
					Imgproc.findContours(contoured, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
					contoured.release();
					contoured = null;
					
					for (MatOfPoint cont : contours){
						//find the bounding box for the contour
						Rect box = Imgproc.boundingRect(cont);
						//count the foreground pixels inside the bounding box as the area of the shape
						int area_p = 0;
						// Counts every nonzero mask pixel in the box, including pixels from other
						// contours that overlap it.
						for (int i = box.y; i < box.y + box.height; i++) {
							for (int j = box.x; j < box.x + box.width; j++) {
								
								byte[] temp = new byte[1];
								fgmask.get(i, j, temp);
								if (temp[0] != 0) {
									area_p++;
								}
							}
						}
						
						//filter the shapes that are greater than 200, ignore others
						if (area_p > 200){

							//get the shapes and apply HOG cascade classifier
							//and then find the bounding box for the person.
							//extend the bounding box by 20 px
							int widthStart = box.x - 20;
							int widthEnd = box.x + box.width + 20;
							int heightStart = box.y - 20;
							int heightEnd = box.y + box.height + 20;
							
							//for those bounding box that are close to the edge of the frame, reset the boundary to the frame edge
							if (widthStart < 0) {
								widthStart = 0;
							}
							// The box is clamped to the frame's own size.
							if (widthEnd > m.cols()) {
								widthEnd = m.cols();
							}
							if (heightStart < 0) {
								heightStart = 0;
							}
							if (heightEnd > m.rows()) {
								heightEnd = m.rows();
							}
							
							//get the target contour from the frame
							Mat temp = m.submat(heightStart, heightEnd, widthStart, widthEnd);

							//convert the image from bgr to gray
							Imgproc.cvtColor(temp, temp, Imgproc.COLOR_BGR2GRAY);
							
							//apply HOG classifier to the contour
							MatOfRect rects = new MatOfRect();
							// minNeighbors 0 keeps every raw candidate, so number is not grouped
							// or filtered.
							classifier.detectMultiScale(temp, rects, 1.05, 0, 0, new Size(), new Size(320, 320));
							
							int number = 0;
							//number of detected person, including false positive
							if(rects.toArray() != null){
								number = rects.toArray().length;
							}
							// Packs the detection count into the low two decimal digits of the
							// stored area, e.g. 350 pixels with 2 detections gives 35002; more
							// than 99 detections would spill into the area digits.
							area_p = area_p * 100 + number;
							if (number == 0){
								//save shapes without a detected person and skip them
								Highgui.imwrite(shapeCount++ + ".jpg", temp);
								continue;
							}
							BoundingBoxes.add(box);
							TrackingVideoData.Frame.BoundingBox.Builder boxMsg = TrackingVideoData.Frame.BoundingBox.newBuilder();
							boxMsg.setArea(area_p);
							boxMsg.setH(box.height);
							boxMsg.setW(box.width);
							boxMsg.setX(box.x);
							boxMsg.setY(box.y);
							frameMsg.addBoundingbox(boxMsg);
						}
						box = null;
					}
					contours.clear();
					contours = null;
					// Flow runs on the blurred foreground mask, not on a gray copy of the frame;
					// it becomes prev_gray below, and the old prev_gray is released before being
					// replaced.
					Mat frame_gray = fgmask.clone();
					tracks = loi_process(tracks, frame_gray, prev_gray, BoundingBoxes, count);
					BoundingBoxes.clear();
					BoundingBoxes = null;
					if (tracks.size() > 0) {
						for (List<Point> tr: tracks){
							Point p = tr.get(tr.size() - 1);
							TrackingVideoData.Frame.Feature.Builder featureMsg = TrackingVideoData.Frame.Feature.newBuilder();
							featureMsg.setXCurr((int)p.x);
							featureMsg.setYCurr((int)p.y);
							if (tr.size() > 1){
								Point p_2 = tr.get(tr.size() - 2);
								featureMsg.setXPrev((int)p_2.x);
								featureMsg.setYPrev((int)p_2.y);
							}else{
								// -1 marks a track with no previous point yet.
								featureMsg.setXPrev(-1);
								featureMsg.setYPrev(-1);
							}
							if (tr.size() >= 5){
								//find the rough direction of the last moves on both axes
								Boolean flag_up = true;
								Boolean flag_down = true;
								Boolean flag_left = true;
								Boolean flag_right = true;
								// Compares the last 5 points as 4 consecutive steps, so every step
								// must agree for a direction to be set.
								for (int i = 5; i > 1; i--){
									if (!(tr.get(tr.size() - i).x <= tr.get(tr.size() - i + 1).x))
										flag_right = false;
										
									if (!(tr.get(tr.size() - i).x >= tr.get(tr.size() - i + 1).x))
										flag_left = false;
									
									if (!(tr.get(tr.size() - i).y >= tr.get(tr.size() - i + 1).y))
										flag_up = false;
									
									if (!(tr.get(tr.size() - i).y <= tr.get(tr.size() - i + 1).y))
										flag_down = false;
									
								}
							
								
								// A track with no x movement passes both checks and is reported as
								// 2, since right is tested first.
								if (flag_right){
									featureMsg.setLeftright(2);
								}else{
									if (flag_left){
										featureMsg.setLeftright(1);
									}else{
										featureMsg.setLeftright(0);
									}
								}
								
								// Up means y never grows, because image y increases downward.
								if (flag_up){
									featureMsg.setUpdown(2);
								}else{
									if (flag_down){
										featureMsg.setUpdown(1);
									}else{
										featureMsg.setUpdown(0);
									}
								}
							}else{
								featureMsg.setLeftright(0);
								featureMsg.setUpdown(0);
							}
							frameMsg.addFeature(featureMsg);
						}
					}
					//clear the memory allocation for prev_gray 
					prev_gray.release();
					prev_gray = frame_gray;
					// Frames with neither features nor boxes are not added to the message.
					if (frameMsg.getFeatureCount() > 0 || frameMsg.getBoundingboxCount() > 0){
						videoMsg.addFrame(frameMsg);
					}else {
						frameMsg.clear();
					}
				}catch(Exception e){
					e.printStackTrace();
					fgmask.release();
					mat.release();
					return false;
				}
				
			}
			fgmask.release();
			fgmask = null;
			mat.release();
			mat = null;
		}
		// Releases the caller's frame; main's next capture.read refills the same Mat.
		m.release();
		m = null;
		return true;
	}    
    
}
