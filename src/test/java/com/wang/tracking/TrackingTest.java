/*
 * Runs the tracking programs as separate processes on synthetic frames in a temporary folder.
 * EditedTracking, run with the full-body cascade, should write a TrackingVideoData.Video to
 * test3.info. The frames in that file should carry bounding boxes around the moving figure, along
 * with feature points. EditedTracking should also name test3.info in its output when it cannot
 * write the file. Track should print box and track lines for a run of numbered JPEG frames with
 * one frame missing.
 */
package com.wang.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.wang.Programs;

public class TrackingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void openCv() {
		Programs.assumeOpenCv();
	}

	@Test
	public void editedTrackingWritesBoxesAndFeatures() throws Exception {
		File dir = folder.getRoot();
		// 1640 frames with the figure from frame 1590 at x = 60 + 3*(n-1590): frame 1600 has it at
		// 90 and frame 1639 at 207.
		Programs.writeVideo(dir, 1640, 1590, 60, 3, 480, 320);
		TrackingVideoData.Video video = editedTracking(dir);
		assertEquals("2015-12-15-09-09-09", video.getTime());
		assertEquals(1, video.getIsOver());
		assertTrue(video.getFrameCount() > 20);
		int features = 0;
		for (TrackingVideoData.Frame frame : video.getFrameList()) {
			assertTrue(frame.getCount() >= 1600 && frame.getCount() < 1640);
			// Each box must contain the figure's centre x for its frame, and its area must not be
			// a multiple of 100.
			int x = 60 + 3 * (frame.getCount() - 1590);
			for (TrackingVideoData.Frame.BoundingBox box : frame.getBoundingboxList())
				assertTrue(box.getX() < x && x < box.getX() + box.getW() && box.getArea() % 100 > 0);
			features += frame.getFeatureCount();
		}
		assertTrue(features > 0);
	}

	private static TrackingVideoData.Video editedTracking(File dir) throws Exception {
		Programs.run(dir, 600, "com.wang.tracking.EditedTracking", Programs.FULLBODY);
		// try-with-resources closes the stream once the message has been parsed.
		try (FileInputStream in = new FileInputStream(new File(dir, "test3.info"))) {
			return TrackingVideoData.Video.parseFrom(in);
		}
	}

	@Test
	public void editedTrackingCutsBoxesAtTheEdgeOfASmallerVideo() throws Exception {
		File dir = folder.getRoot();
		// the figure's feet stand less than 20 px above the bottom of a 320x240 video
		Programs.writeVideo(dir, 1640, 1590, 60, 3, 320, 240);
		int boxes = 0;
		for (TrackingVideoData.Frame frame : editedTracking(dir).getFrameList())
			boxes += frame.getBoundingboxCount();
		// Even though a box with a margin would cross the bottom edge, more than 10 boxes are
		// still expected across all frames.
		assertTrue(boxes > 10);
	}

	@Test
	public void editedTrackingReportsAResultItCannotWrite() throws Exception {
		File dir = folder.getRoot();
		// A directory named test3.info cannot be opened as the output file. The program should
		// name it in its output and still exit with 0, as run requires.
		assertTrue(new File(dir, "test3.info").mkdir());
		String out = Programs.run(dir, 60, "com.wang.tracking.EditedTracking", Programs.FULLBODY);
		assertTrue(out, out.contains("test3.info"));
	}

	@Test
	public void trackPrintsBoxesAndTracksPastFrame1615() throws Exception {
		File dir = folder.getRoot();
		// Frames 51 to 1704, with 1615 left out, are blank until 1640. After that the figure is at
		// 60 + 3*(n-1640), reaching 252 at frame 1704.
		for (int n = 51; n <= 1704; n++)
			if (n != 1615)
				Programs.write(new File(dir, n + "_test.jpeg"), ".jpg", Programs.frame(n < 1640 ? -1 : 60 + 3 * (n - 1640)));
		String out = Programs.run(dir, 600, "com.wang.tracking.Track");
		// the figure comes in at frame 1640, and its tracks run to 1704 towards the right
		assertTrue(out, Pattern.compile("(?m)^B \\d+ \\d+ \\d+ \\d+ \\d+$").matcher(out).find());
		assertTrue(out, Pattern.compile("(?m)^1704 T \\d+ \\d+ \\d+ \\d+ R [UDN]$").matcher(out).find());
	}
}
