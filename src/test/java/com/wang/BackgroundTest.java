/*
 * Runs the Background program as a separate process on numbered PNG frames written under aaa in a
 * temporary folder, then checks the gray images it writes to aaa.png and bbb.png. A scene that
 * never changes should come back as its own gray. A figure that keeps moving should be left out of
 * aaa.png, which should then match the empty frame. Each test is skipped where OpenCV's native
 * library cannot be loaded.
 */
package com.wang;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class BackgroundTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void openCv() {
		Programs.assumeOpenCv();
	}

	/** Mean absolute difference between a written image and the gray of a frame. */
	private static double difference(File written, Mat expected) {
		// Both sides are made single-channel 8-bit: the frame is converted from BGR to gray, and
		// the written file is read with flag 0, which loads it as grayscale. Only then is the
		// per-pixel absolute difference averaged.
		Mat gray = new Mat();
		Imgproc.cvtColor(expected, gray, Imgproc.COLOR_BGR2GRAY);
		Mat diff = new Mat();
		Core.absdiff(Highgui.imread(written.getPath(), 0), gray, diff);
		return Core.mean(diff).val[0];
	}

	@Test
	public void stillSceneComesBackAsItself() throws Exception {
		File dir = folder.getRoot();
		// 41 identical frames, numbered 0 to 40, with the figure standing still at x = 200.
		for (int n = 0; n <= 40; n++)
			Programs.write(new File(dir, "aaa/" + n + "_a.png"), ".png", Programs.frame(200));
		String out = Programs.run(dir, 300, "com.wang.Background");
		assertTrue(out, out.contains("total_change1"));
		assertTrue(difference(new File(dir, "aaa.png"), Programs.frame(200)) < 2);
		assertTrue(difference(new File(dir, "bbb.png"), Programs.frame(200)) < 2);
	}

	@Test
	public void walkingFigureIsLeftOut() throws Exception {
		File dir = folder.getRoot();
		// Integer division holds the figure still for 15 frames, then moves it 12 px. Frames 0-14
		// are at x = 10, frames 15-29 at x = 22, and frame 599 at 10 + 12*39 = 478. That gives 40
		// positions in all.
		for (int n = 0; n < 600; n++)
			Programs.write(new File(dir, "aaa/" + n + "_a.png"), ".png", Programs.frame(10 + 12 * (n / 15)));
		String out = Programs.run(dir, 600, "com.wang.Background");
		assertTrue(out, out.contains("total_change40"));
		assertTrue(difference(new File(dir, "aaa.png"), Programs.frame(-1)) < 2);
	}
}
