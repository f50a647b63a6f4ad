/*
 * Reads numbered JPEG frames, crops each to its top-left 480x320 region, blurs it and feeds it to
 * a MOG background subtractor whose foreground mask drives detection and tracking. After a warm-up
 * span that only trains the background model, contours of the mask give bounding boxes, and only
 * those holding more than 200 nonzero pixels are kept. loi_process then moves track points with
 * pyramidal Lucas-Kanade flow between consecutive masks, and every fifth frame it seeds new
 * tracks. Each surviving track is reported with its last two points and a horizontal and vertical
 * direction. The static fields carry state from one frame to the next; sensorTracking relies on
 * fgbg, tracks and prev_gray having been set, as main sets them.
 */
package com.wang.tracking;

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
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractorMOG;
import org.opencv.video.Video;

public class Track {

	/**
	 * Mask of the previous frame. It starts empty, but flow only runs when tracks exist, and
	 * tracks exist only after one frame has been stored here.
	 */
	private static Mat prev_gray;
	/**
	 * Frames seen by sensorTracking. It is also passed to loi_process as the frame index that
	 * decides when new tracks are seeded.
	 */
	private static int count;
	/**
	 * Each inner list is one point history, oldest first. It is replaced every frame by the list
	 * that loi_process returns.
	 */
	private static List<List<Point>> tracks;
	private static BackgroundSubtractorMOG fgbg;
	/**
	 * submat takes rows 0..320 and columns 0..480 from these bounds, so every input frame needs at
	 * least 320 rows and 480 columns.
	 */
	private static final int DEFAULT_WIDTH_MIN = 0;
	private static final int DEFAULT_HEIGHT_MIN = 0;
	private static final int DEFAULT_WIDTH = 480;
	private static final int DEFAULT_HEIGHT = 320;
	static {
		// Loads the native OpenCV library in the static initializer, so it is in place before main
		// or any Mat is used.
		nu.pattern.OpenCV.loadLocally();
	}
	public static void main(String[] args) {
		prev_gray = new Mat();
		tracks = new ArrayList<List<Point>>();
		// History of 200 frames, 10 Gaussian mixtures, background ratio 0.0001.
		fgbg = new BackgroundSubtractorMOG(200, 10, 0.0001);
		Mat m = null;
		Mat fgmask = null;
		// Frames 51 to 1600 only train the background model at learning rate 0.001, and their
		// masks are thrown away.
		for (int i=51; i<=1600; i++){
        	m = Highgui.imread(Integer.toString(i)+"_test.jpeg");	        
	    	// The submat shares pixels with m, so the in-place blur also alters m before it is
	    	// released.
	    	Mat mat = m.submat(DEFAULT_HEIGHT_MIN, DEFAULT_HEIGHT, DEFAULT_WIDTH_MIN, DEFAULT_WIDTH);
	    	Imgproc.blur(mat, mat, new Size(3, 3));
	    	fgmask = new Mat();
	    	fgbg.apply(mat, fgmask, 0.001);
	    	mat.release();
	    	mat = null;
	    	m.release();
	    	fgmask.release();
		}
		for (int k=1601; k<=1704; k++)
		{
			// Frame 1615 is skipped entirely, so it neither updates the background nor moves any
			// tracks.
			if (k == 1615)
				continue;
			m = Highgui.imread(Integer.toString(k)+"_test.jpeg");	        
	    	Mat mat = m.submat(DEFAULT_HEIGHT_MIN, DEFAULT_HEIGHT, DEFAULT_WIDTH_MIN, DEFAULT_WIDTH);
	    	Imgproc.blur(mat, mat, new Size(3, 3));
	    	fgmask = new Mat();
	    	fgbg.apply(mat, fgmask, 0.001);
	    	mat.release();
	    	mat = null;
	    	
	    	//put background subtraction into a matrix, construct binary frames from fgmask
	    	//perform detection, store detection to blobs
	    	//perform filtering 
	    	List<Rect> BoundingBoxes = new ArrayList<Rect>();
	    	List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
	    	// findContours alters its input in this OpenCV version, so it runs on a clone and
	    	// fgmask stays intact for the pixel count below.
	    	Imgproc.blur(fgmask, fgmask, new Size(3, 3));
	    	Mat contoured = fgmask.clone();
	    	Imgproc.findContours(contoured, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
	    	contoured.release();
	    	contoured = null;
	    	
	    	for (MatOfPoint cont : contours)
	    	{
	    		Rect box = Imgproc.boundingRect(cont);
	    		int area_p = 0;
	    		// Counts nonzero mask pixels inside the box, including blurred edge pixels and any
	    		// other blob that overlaps the box. For example, a fully set 15x14 box gives 210
	    		// and is kept, while a 10x20 box gives 200 and is dropped.
	    		for (int i=box.y; i< box.y + box.height; i++){
	    			for (int j=box.x; j<box.x+box.width; j++){
	    				byte[] temp = new byte[1];
	    				fgmask.get(i,j,temp);
	    				if (temp[0]!= 0)
	    					area_p ++;
	    			}
	    		}
	    		if (area_p > 200)
	    		{	    			
	    			BoundingBoxes.add(box);	    			
	    		
	    			String box_string = "B " + Integer.toString(box.x) + ' '+ Integer.toString(box.y)+ ' '+ Integer.toString(box.width) + ' '+ Integer.toString(box.height)+ ' '+ Integer.toString(area_p) + '\n';
	    			System.out.println(box_string);
	    		}
	    		else
	    		{
	    			//TODO: handle merge track here
	    			box = null;
	    		}
	    	}
	    	contours.clear();
	    	contours = null;

	    	//track point using LOI	    	
	    	Mat frame_gray = fgmask.clone();
	    	// Passing k as the frame index means new tracks are seeded on frames 1605, 1610 and so
	    	// on.
	    	tracks = loi_process(tracks, frame_gray, prev_gray, BoundingBoxes, k);
	    	BoundingBoxes.clear();
	    	BoundingBoxes = null;
	    	
	    	if (tracks.size()>0)
	    	{
	    		for (List<Point> tr : tracks)
	    		{	    			
	    			// Each line has the form "k T x y px py H V", with coordinates truncated
	    			// toward zero and -1 -1 when the track has only one point.
	    			Point p = tr.get(tr.size()-1);
	    			System.out.print(Integer.toString(k) + " T");
	    			System.out.print(' ' + Integer.toString((int) (p.x)) + ' ' + Integer.toString((int) (p.y)));
	    			if (tr.size()>1)
	    			{
	    				Point p_2 = tr.get(tr.size()-2);
	    				System.out.print(' ' + Integer.toString((int) (p_2.x)) + ' ' + Integer.toString((int) (p_2.y)));
	    			}
	    			else
	    			{
	    				System.out.print (" -1 -1");
	    			}
	    			//direction over the last five points
	    			if (tr.size()>=5)
	    			{
	    				Boolean flag_up = true;
	    				Boolean flag_down = true;
	    				Boolean flag_left = true;
	    				Boolean flag_right = true;
	    				// i = 5..2 compares the four consecutive steps among the last five points.
	    				// Right requires x never to decrease, and up requires y never to increase,
	    				// since image y grows downward. A motionless track passes both tests on
	    				// each axis, and because right and up are tested first it prints "R U".
	    				for (int i=5; i>1; i--)
	    				{
	    					if (! (tr.get(tr.size()-i).x <= tr.get(tr.size()-i+1).x))
	    						flag_right = false;
	    					if (! (tr.get(tr.size()-i).x >= tr.get(tr.size()-i+1).x))
	    						flag_left = false;
	    					if (! (tr.get(tr.size()-i).y >= tr.get(tr.size()-i+1).y))
	    						flag_up = false;
	    					if (! (tr.get(tr.size()-i).y <= tr.get(tr.size()-i+1).y))
	    						flag_down = false;
	    				}
	    				//direction
	    				if (flag_right)
	    					System.out.print(" R");
	    				else if (flag_left)
	    					System.out.print(" L");
	    				else 
	    					System.out.print(" N");
	    				if (flag_up)
	    					System.out.print(" U");
	    				else if (flag_down)
	    					System.out.print(" D");
	    				else
	    					System.out.print(" N");
	    			}
	    			else
		    			System.out.print(" N N");
	    			System.out.print("\n");
	    		}	    		
	    	}
	    	//release frame gray after each iteration
	    	prev_gray.release();
	    	prev_gray = frame_gray;
	    	m.release();
	    	fgmask.release();
		}	
	}
	//true if p lies strictly inside box
	private static boolean box_contains(Rect box, Point p)
	{
    	if (p.x > box.x && p.y > box.y && p.x < box.x + box.width && p.y < box.y + box.height )
    		return true;
    	return false;
	}
	
	private static List<List<Point>> loi_process(List<List<Point>> tracks, Mat frame_gray, Mat prev_gray, List<Rect> bounding_boxes, int count)
    {    	
        //compute next tracks
    	//a track is dropped if its point fails the forward-backward check or leaves every bounding box
    	List<List<Point>> new_tracks = new ArrayList<List<Point>>();
        if (tracks.size() > 0)
        {
        	// Lucas-Kanade stops after 10 iterations or once the change falls below 0.03.
        	TermCriteria termcrit = new TermCriteria(TermCriteria.MAX_ITER|TermCriteria.EPS, 10, 0.03);
        	//track forward
        	Point[] p0_arr = new Point[tracks.size()];
        	for (int i=0; i<tracks.size(); i++)
        	{
        		List<Point> p_list = tracks.get(i);
        		// Index i lines up p0_arr, p1_arr, p0r_arr and good_list with tracks, and the
        		// filtering loop below depends on this.
        		p0_arr[i] = p_list.get(p_list.size()-1);
        	}
        	MatOfPoint2f p0 = new MatOfPoint2f(p0_arr);
        	MatOfPoint2f p1 = new MatOfPoint2f();
        	MatOfPoint2f p0r = new MatOfPoint2f();
        	// 15x15 window, flags 0, minimum eigenvalue 0.0001. The status and error outputs are
        	// discarded, so reliability is judged only by the backward pass.
        	Video.calcOpticalFlowPyrLK(prev_gray, frame_gray, p0, p1, new MatOfByte(), new MatOfFloat(), new Size(15, 15), 2, termcrit, 0, 0.0001);
        	//max_level = 2, i.e. three pyramid levels
        	//track back
        	Video.calcOpticalFlowPyrLK(frame_gray, prev_gray, p1, p0r, new MatOfByte(), new MatOfFloat(), new Size(15,15), 2, termcrit, 0, 0.0001);
        	
        	Point[] p1_arr = p1.toArray();
        	p1.release();
        	p1 = null;
        	Point[] p0r_arr = p0r.toArray();
        	p0r.release();
        	p0r = null;
        	
        	Boolean[] good_list = new Boolean[p1_arr.length];
        	for (int i=0; i<p1_arr.length; i++)
        	{
        		// A point is kept when tracking back lands within 1 pixel on both axes. For a
        		// start at (100,50), a return to (100.8,49.5) is kept and a return to (101.2,50)
        		// is dropped.
        		good_list[i] = (!(Math.abs(p0_arr[i].x - p0r_arr[i].x) > 1) && !(Math.abs(p0_arr[i].y - p0r_arr[i].y) > 1));      		
        	}
        	p0_arr = null;
        	p0r_arr = null;
        	
        	for (int i=0; i<tracks.size(); i++)
        	{
        		List<Point> p_list = tracks.get(i);
        		if (good_list[i])
        		{
        			//filter out the point that is outside every bounding box
        			Boolean flag = false;
        			// A point is accepted if it lies inside any box found in the current frame.
        			for (Rect box : bounding_boxes)
        			{
        				if (box_contains(box, p1_arr[i]))
        					flag = true;
        			}
        			if (!flag)
        			{
        				// Clearing affects the very list object held in the caller's tracks. Kept
        				// lists are extended in place and moved to new_tracks, so histories grow
        				// frame by frame.
        				p_list.clear();
        				p_list = null;        				
        			}
        			else
        			{
        				p_list.add(p1_arr[i]);
        				new_tracks.add(p_list);
        				p_list = null;        				
        			}
        				
        		}
        		else
        		{
        			p_list.clear();
        			p_list = null;
        		}
        	}
        	
        	p0.release();
        	p0 = null;
        	p1_arr = null;
        	good_list = null;
        }
       
        // This empties the caller's list. Callers reassign their field to the returned new_tracks,
        // which is a separate list.
        tracks.clear();
        tracks = null;
        //every fifth frame, detect new features away from existing track ends
        //and start tracks from those lying inside a bounding box
        if (count % 5 == 0)
        {
        	// The mask is 255 everywhere except discs of radius 5 around each track end, which
        	// stops features being picked at points already tracked.
        	Mat mask = Mat.ones(frame_gray.rows(), frame_gray.cols(), frame_gray.type());
        	Core.multiply(mask, new Scalar(255), mask);
        	for (List<Point> tr : new_tracks)
        	{
        		Core.circle(mask, tr.get(tr.size()-1), 5, new Scalar(0), Core.FILLED);
        	}
        	
        	MatOfPoint p = new MatOfPoint();
        	// Finds at most 500 Shi-Tomasi corners with quality 0.3 relative to the strongest
        	// corner, a minimum distance of 7 and a block size of 7.
        	Imgproc.goodFeaturesToTrack(frame_gray, p, 500, 0.3, 7, mask, 7, false, 0.04);
        	Point[] p_arr = p.toArray();
        	p.release();
        	p = null;
        	for (int i=0; i<p_arr.length; i++)
        	{
        		Boolean flag = false;        		
        		for (Rect box : bounding_boxes)
    			{
    				if (box_contains(box, p_arr[i]))
    					flag = true;
    			}
        		if (flag)
        		{
        			// Each seeded point inside a box starts a new track holding just one point.
        			List<Point> temp = new LinkedList<Point>();
        			temp.add(p_arr[i]);
        			new_tracks.add(temp);
        		}
        	}
        	p_arr = null;
        	mask.release();
        	mask = null;
        }
        
        return new_tracks;
    }

	
	/**
	 * Frame-by-frame form of main that writes its report to f. Every call writes "F n" first. The
	 * first 50 frames are dropped, frames up to 1600 only train the background, and later frames
	 * are detected and tracked. It returns false if detection or tracking throws, and true
	 * otherwise.
	 */
	private static boolean sensorTracking(Mat m, FileOutputStream f, boolean isFirstTime) throws IOException
	{
		count ++;
		// count is incremented first, so the header is 0-based. The first call writes "F 0".
		f.write(("F" + ' ' + Integer.toString(count-1) + '\n').getBytes());
		// Frames counted 1 to 50 are released untouched, which matches main starting its warm-up
		// at file 51.
		if ( count <= 50 ){
			m.release();
			return true;
		}
		
		Mat mat = m.submat(DEFAULT_HEIGHT_MIN, DEFAULT_HEIGHT, DEFAULT_WIDTH_MIN, DEFAULT_WIDTH);
    	Imgproc.blur(mat, mat, new Size(3, 3));
    	Mat fgmask = new Mat();
    	fgbg.apply(mat,fgmask, 0.001);
    	mat.release();
    	mat = null;    	
    	// Frames after the 1600th mirror main's second loop, minus the frame 1615 skip.
    	if (count > 1600)
    	{
    		try {
    		//put background subtraction into a matrix, construct binary frames from fgmask
        	//perform detection, store detection to blobs
        	//perform filtering 
        	
        	List<Rect> BoundingBoxes = new ArrayList<Rect>();
        	List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        	Imgproc.blur(fgmask, fgmask, new Size(3, 3));
        	Mat contoured = fgmask.clone();
        	Imgproc.findContours(contoured, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        	
        	contoured.release();
        	contoured = null;
        	
        	for (MatOfPoint cont : contours)
        	{
        		Rect box = Imgproc.boundingRect(cont);
        		int area_p = 0;
        		for (int i=box.y; i< box.y + box.height; i++){
        			for (int j=box.x; j<box.x+box.width; j++){
        				byte[] temp = new byte[1];
        				fgmask.get(i,j,temp);
        				if (temp[0]!= 0)
        					area_p ++;
        			}
        		}
        		if (area_p > 200)
        		{
        			BoundingBoxes.add(box);
        			String box_string = "B " + Integer.toString(box.x) + ' '+ Integer.toString(box.y)+ ' '+ Integer.toString(box.width) + ' '+ Integer.toString(box.height)+ ' '+ Integer.toString(area_p) + '\n';
        			f.write(box_string.getBytes());
        		}
        	}
        	contours.clear();
        	contours = null;
        	//track point using LOI	    	
        	Mat frame_gray = fgmask.clone();
        	
        	// count serves as the frame index, so seeding happens when count is a multiple of 5.
        	tracks = loi_process(tracks, frame_gray, prev_gray, BoundingBoxes, count);
        	BoundingBoxes.clear();
        	BoundingBoxes = null;
        	if (tracks.size()>0)
        	{
        		for (List<Point> tr : tracks)
        		{	    			
        			Point p = tr.get(tr.size()-1);
        			f.write("T".getBytes());
        			// Coordinates are rounded here, where main truncates. For example, x = 12.5 is
        			// written as 13 here but printed as 12 by main.
        			f.write((' ' + Integer.toString((int) Math.round(p.x)) + ' ' + Integer.toString((int) Math.round(p.y))).getBytes());
        			if (tr.size()>1)
        			{
        				Point p_2 = tr.get(tr.size()-2);
        				f.write((' ' + Integer.toString((int) Math.round(p_2.x)) + ' ' + Integer.toString((int) Math.round(p_2.y))).getBytes());
        			}
        			else
        			{
        				f.write(" -1 -1".getBytes());
        			}
        			//direction over the last five points
        			if (tr.size()>=5)
        			{
        				Boolean flag_up = true;
        				Boolean flag_down = true;
        				Boolean flag_left = true;
        				Boolean flag_right = true;
        				for (int i=5; i>1; i--)
        				{
        					if (! (tr.get(tr.size()-i).x <= tr.get(tr.size()-i+1).x))
        						flag_right = false;
        					if (! (tr.get(tr.size()-i).x >= tr.get(tr.size()-i+1).x))
        						flag_left = false;
        					if (! (tr.get(tr.size()-i).y >= tr.get(tr.size()-i+1).y))
        						flag_up = false;
        					if (! (tr.get(tr.size()-i).y <= tr.get(tr.size()-i+1).y))
        						flag_down = false;
        				}
        				//direction
        				if (flag_right)
        				{
        					f.write(" R".getBytes());
        				}
        				else if (flag_left)
        				{
        					f.write(" L".getBytes());
        				}
        				else 
        				{
        					f.write(" N".getBytes());
        				}
        				if (flag_up)
        				{
        					f.write(" U".getBytes());
        				}
        				else if (flag_down)
        				{
        					f.write(" D".getBytes());
        				}
        				else
        				{
        					f.write(" N".getBytes());
        				}
        			}
        			else
        			{
        				f.write(" N N".getBytes());
        			}
        			f.write("\n".getBytes());
        		}	    		
        	}
        	//release frame gray after each iteration
        	prev_gray.release();
        	// As in main, the current mask becomes the reference for the next call's
        	// backward-checked flow.
        	prev_gray = frame_gray;
	    	
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    	
    	}
    	fgmask.release();
    	fgmask = null;
    	m.release();
    	m = null;
    	return true;
	}
}
