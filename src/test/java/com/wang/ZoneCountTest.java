/*
 * Runs the zone-count programs as separate processes inside a temporary folder and checks what
 * they print or draw. Test should print two zone figures and a count. ZoneCountDrawBox should draw
 * only the first frame record of data-combined-zone_count onto data-combined-image.png and save
 * the result as tta.png. ZoneCountDrawBoxes should draw each frame's bounding box and a red area
 * label onto the image named by that frame's time. Every input image is 100x100 white, so any
 * black or red pixel comes from the drawing.
 */
package com.wang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;

public class ZoneCountTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void openCv() {
		Programs.assumeOpenCv();
	}

	private static double[] pixel(Mat m, int x, int y) {
		// Mat.get takes the row first and then the column, so the arguments are swapped to read
		// pixel (x, y).
		return m.get(y, x);
	}

	private static Mat white() {
		return new Mat(100, 100, CvType.CV_8UC3, new Scalar(255, 255, 255));
	}

	@Test
	public void printsZoneFigures() throws Exception {
		String out = Programs.run(folder.getRoot(), 60, "com.wang.Test");
		assertEquals(Arrays.asList("10.0", "10.0", "0"), Arrays.asList(out.trim().split("\\s+")));
	}

	@Test
	public void drawBoxDrawsTheFirstFrameOnly() throws Exception {
		File dir = folder.getRoot();
		Programs.write(new File(dir, "data-combined-image.png"), ".png", white());
		// Two frame records in text form: a 30x40 box at (10,20) and a 20x20 box at (60,60).
		Files.write(new File(dir, "data-combined-zone_count").toPath(), ("frame {\n" + "x: 10\ny: 20\nw: 30\nh: 40\nnum: 2\n"
				+ "}\nframe {\n" + "x: 60\ny: 60\nw: 20\nh: 20\nnum: 1\n}\n").getBytes());
		Programs.run(dir, 60, "com.wang.ZoneCountDrawBox");
		Mat m = Highgui.imread(new File(dir, "tta.png").getPath());
		// The first box's corners are (10,20) and (10+30, 20+40) = (40,60), so both should be
		// black, while its inside at (25,40) stays white. (60,60), the second box's corner, stays
		// white because only the first frame is drawn.
		assertArrayEquals(new double[] { 0, 0, 0 }, pixel(m, 10, 20), 0);
		assertArrayEquals(new double[] { 0, 0, 0 }, pixel(m, 40, 60), 0);
		assertArrayEquals(new double[] { 255, 255, 255 }, pixel(m, 25, 40), 0);
		assertArrayEquals(new double[] { 255, 255, 255 }, pixel(m, 60, 60), 0);
	}

	@Test
	public void drawBoxesDrawsEachFrameOnItsImage() throws Exception {
		File dir = folder.getRoot();
		String box = "  boundingbox {\n    x: 10\n    y: 30\n    w: 50\n    h: 40\n    area: 35002\n  }\n";
		// PNG data is written under .jpg names, since those are the names the program opens.
		Programs.write(new File(dir, "2015-12-15-09-09-09.jpg"), ".png", white());
		Programs.write(new File(dir, "2015-12-15-09-09-11.jpg"), ".png", white());
		// the last frame's box list runs to the end of the file
		Files.write(new File(dir, "video.txt").toPath(), ("frame {\n  count: 1600\n  time: \"2015-12-15-09-09-09\"\n" + box
				+ "}\nframe {\n  count: 1601\n  time: \"2015-12-15-09-09-10\"\n" + box + "}\nframe {\n  count: 1602\n  time: \"2015-12-15-09-09-11\"\n" + box).getBytes());
		Programs.run(dir, 60, "com.wang.ZoneCountDrawBoxes");
		Mat m = Highgui.imread(new File(dir, "2015-12-15-09-09-09.png").getPath());
		// (60,70) is the box's far corner, (10+50, 30+40), and (30,50) lies inside the box and
		// should stay white.
		assertArrayEquals(new double[] { 0, 0, 0 }, pixel(m, 60, 70), 0);
		assertArrayEquals(new double[] { 255, 255, 255 }, pixel(m, 30, 50), 0);
		// the red area label stands above the box's top-left corner
		Mat label = m.submat(15, 30, 10, 60);
		boolean red = false;
		for (int y = 0; y < label.rows(); y++)
			for (int x = 0; x < label.cols(); x++)
				red |= label.get(y, x)[2] > 200 && label.get(y, x)[1] < 100;
		assertTrue(red);
		// The middle frame's time has no image, so it should produce no output. The third frame,
		// whose box list ends the file, should still be drawn.
		assertFalse(new File(dir, "2015-12-15-09-09-10.png").exists());
		assertTrue(new File(dir, "2015-12-15-09-09-11.png").exists());
	}
}
