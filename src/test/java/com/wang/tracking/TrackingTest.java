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
		Programs.writeVideo(dir, 1640, 1590, 60, 3);
		Programs.run(dir, 600, "com.wang.tracking.EditedTracking", Programs.FULLBODY);
		TrackingVideoData.Video video;
		try (FileInputStream in = new FileInputStream(new File(dir, "test3.info"))) {
			video = TrackingVideoData.Video.parseFrom(in);
		}
		assertEquals("2015-12-15-09-09-09", video.getTime());
		assertEquals(1, video.getIsOver());
		assertTrue(video.getFrameCount() > 20);
		int features = 0;
		for (TrackingVideoData.Frame frame : video.getFrameList()) {
			assertTrue(frame.getCount() >= 1600 && frame.getCount() < 1640);
			int x = 60 + 3 * (frame.getCount() - 1590);
			for (TrackingVideoData.Frame.BoundingBox box : frame.getBoundingboxList())
				assertTrue(box.getX() < x && x < box.getX() + box.getW() && box.getArea() % 100 > 0);
			features += frame.getFeatureCount();
		}
		assertTrue(features > 0);
	}

	@Test
	public void trackPrintsBoxesAndTracksPastFrame1615() throws Exception {
		File dir = folder.getRoot();
		for (int n = 51; n <= 1704; n++)
			if (n != 1615)
				Programs.write(new File(dir, n + "_test.jpeg"), ".jpg", Programs.frame(n < 1640 ? -1 : 60 + 3 * (n - 1640)));
		String out = Programs.run(dir, 600, "com.wang.tracking.Track");
		// the figure comes in at frame 1640, and its tracks run to 1704 towards the right
		assertTrue(out, Pattern.compile("(?m)^B \\d+ \\d+ \\d+ \\d+ \\d+$").matcher(out).find());
		assertTrue(out, Pattern.compile("(?m)^1704 T \\d+ \\d+ \\d+ \\d+ R [UDN]$").matcher(out).find());
	}
}
