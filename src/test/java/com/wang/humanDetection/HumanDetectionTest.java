/*
 * Runs the human-detection programs on synthetic frames that Programs.writeVideo puts in a videos
 * folder, then checks the crops and frames they save. BoxHumanDetection should save one crop per
 * frame that shows the moving figure. HaarCascade, run with the full-body cascade, should keep the
 * frames that show the figure. Its test2 and testBox methods, called through Programs.main, should
 * write the frames or crops in which people are found.
 */
package com.wang.humanDetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

import com.wang.Programs;

public class HumanDetectionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File videos;

	@Before
	public void openCv() {
		Programs.assumeOpenCv();
		// writeVideo puts the frames in videos, and the programs run with the folder above it as
		// their working directory.
		videos = new File(folder.getRoot(), "videos");
	}

	@Test
	public void boxDetectionSavesTheMovingFigure() throws Exception {
		// the figure comes in at the left edge after the 1000 frames of background
		Programs.writeVideo(videos, 1020, 1000, 10, 3, 480, 320);
		// 1020 frames with the figure from frame 1000, at x = 10 + 3*(n-1000), give 20 frames with
		// the figure. Each gives one crop in videos/boxs, the last with the figure at 10 + 3*19 =
		// 67.
		String out = Programs.run(folder.getRoot(), 300, "com.wang.humanDetection.BoxHumanDetection");
		assertFalse(out, out.contains("OpenCV Error"));
		assertEquals(20, new File(videos, "boxs").list().length);
		Mat first = Highgui.imread(new File(videos, "boxs/1.jpg").getPath(), 0);
		// cut at the left edge, 20 px beyond the figure elsewhere
		assertTrue(first.cols() < 80);
		assertTrue(first.rows() > 180);
		// A minimum under 60 shows that the crop holds part of the figure, which is drawn at gray
		// 30 on a background of 200.
		assertTrue(Core.minMaxLoc(first).minVal < 60);
		Mat last = Highgui.imread(new File(videos, "boxs/20.jpg").getPath(), 0);
		// The figure's arms reach 26 px on each side, so a full-width crop is about 52 + 2*20 = 92
		// px, more than 80.
		assertTrue(last.cols() > 80);
	}

	@Test
	public void cascadeWritesTheFramesWithPeople() throws Exception {
		// 8 frames with the figure from frame 3 give 5 frames showing it, which matches both hogs
		// :5 and the five files in hogs.
		Programs.writeVideo(videos, 8, 3, 120, 30, 480, 320);
		String out = Programs.run(folder.getRoot(), 120, "com.wang.humanDetection.HaarCascade", Programs.FULLBODY);
		assertTrue(out, out.contains("hogs :5"));
		assertEquals(5, new File(videos, "hogs").list().length);
	}

	@Test
	public void hogPeopleDetectorWritesTheFramesWithPeople() throws Exception {
		// 6 frames with the figure from frame 2 give 4 frames with people, and the file for frame
		// 3 should carry the zzzzzzz_ prefix.
		Programs.writeVideo(videos, 6, 2, 150, 40, 480, 320);
		String out = Programs.run(folder.getRoot(), 120, "com.wang.Programs", "com.wang.humanDetection.HaarCascade",
				"test2", "people", "videos/8600062_es-2015-04-21-15-00-02_1_89929.3gp");
		assertTrue(out, out.contains("people :4"));
		assertTrue(new File(videos, "people/zzzzzzz_3.png").exists());
	}

	@Test
	public void boxTestChecksEveryCrop() throws Exception {
		// Crops 1 and 2383 hold the figure and crop 2 is blank, so only the two figure crops
		// should come out in boxTest.
		Programs.write(new File(videos, "boxs/1.jpg"), ".jpg", Programs.frame(240));
		Programs.write(new File(videos, "boxs/2.jpg"), ".jpg", Programs.frame(-1));
		Programs.write(new File(videos, "boxs/2383.jpg"), ".jpg", Programs.frame(100));
		Programs.run(folder.getRoot(), 120, "com.wang.Programs", "com.wang.humanDetection.HaarCascade", "testBox",
				Programs.FULLBODY);
		String[] found = new File(videos, "boxTest").list();
		Arrays.sort(found);
		assertEquals("[zzzzzzz_1.png, zzzzzzz_2383.png]", Arrays.toString(found));
	}
}
