/*
 * Builds a grayscale background image from a numbered sequence of frames in the directory aaa. run
 * reads up to 600 files named <count>_a.png and keeps every 15th. Each kept one is turned gray,
 * resized to 512x512 and compared with the last kept frame through DctCompare, which scores each
 * cell of a 32x32 grid. When more than 20 cells differ, process2Frames keeps the frame, counts
 * each changed cell in globalBitMap and stores a copy with those cells zeroed. generateBackground
 * then averages each pixel over the copies in which its cell was not zeroed, and a running average
 * of the sampled frames is written beside it.
 */
package com.wang;

import java.io.File;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class Background {

	/**
	 * Only frames whose index is a multiple of this are processed, so at most 40 of the 600
	 * indices are used: 0, 15, ..., 585.
	 */
	private static final int SAMPLE_RATE = 15;
	/**
	 * A frame counts as changed only when strictly more than this many of the 1024 grid cells
	 * differ from the reference.
	 */
	private static final int DIFF_THRESHOLD = 20;
	/**
	 * Cells per side of the grid; with DEFAULT_SIZE 512 each cell is 16x16 pixels, since 512 / 32
	 * = 16.
	 */
	private static final int PATCH_NUM = 32;
	private static final int DEFAULT_SIZE = 512;

	private Mat finalBackground;
	/**
	 * Copies of kept frames with their changed cells set to 0; generateBackground sums them and
	 * releases them.
	 */
	private Vector<Mat> forGeneratechangeFrames;
	/**
	 * Kept frames in order; the last one is the reference each new sample is compared with.
	 */
	private Vector<Mat> changedFrames;
	/**
	 * Per cell, how many kept frames had that cell zeroed; frame 0 adds nothing here.
	 */
	private int[][] globalBitMap;
	private int[][] grayBackgroundValues;

	static {
		nu.pattern.OpenCV.loadLocally();
	}

	public static void main(String[] args) {
		Background background = new Background();
		background.run();
	}

	public void run() {
		int width = 0;
		int height = 0;
		File file = new File("aaa");
		file.mkdir();
		finalBackground = new Mat(new Size(DEFAULT_SIZE, DEFAULT_SIZE),
				CvType.CV_8UC1);
		forGeneratechangeFrames = new Vector<Mat>();
		changedFrames = new Vector<Mat>();
		globalBitMap = new int[PATCH_NUM][PATCH_NUM];
		grayBackgroundValues = new int[DEFAULT_SIZE][DEFAULT_SIZE];

		int count = 0;
		int changedCount = 0;

		Mat noPegBg = new Mat(new Size(DEFAULT_SIZE, DEFAULT_SIZE),
				CvType.CV_8UC1);

		while (true) {
			Mat mat;

			if (count == 600)
				break;

			mat = Highgui.imread(file.getAbsolutePath() + "/" + count
					+ "_a.png");
			// The width and height of frame 0 fix the output size; a later frame of another size
			// ends the loop.
			if (count == 0) {
				width = mat.width();
				height = mat.height();
			}
			if (mat == null || mat.width() != width || mat.height() != height) {
				System.out.println("video finished");
				break;
			}

			// using sampling in order to enhance efficiency
			if (count % SAMPLE_RATE != 0) {
				mat.release();
				count++;
				continue;
			}
			// From here on frames are 8-bit single-channel 512x512, which the fixed 512*512 byte
			// buffers below rely on.
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
			Imgproc.resize(mat, mat, new Size(DEFAULT_SIZE, DEFAULT_SIZE));

			// Frame 0 becomes the first reference, and a copy of it joins
			// forGeneratechangeFrames. It is never added to noPegBg.
			if (count == 0) {
				changedFrames.add(mat);
				forGeneratechangeFrames.add(mat.clone());
				changedCount++;
			} else {
				int tempDiffCount = 0;
				if (count % SAMPLE_RATE == 0) {

					byte[] out = new byte[DEFAULT_SIZE * DEFAULT_SIZE * 1];

					// running average of the sampled frames
					if (count != SAMPLE_RATE) {
						byte[] temp0 = new byte[DEFAULT_SIZE * DEFAULT_SIZE * 1];
						noPegBg.get(0, 0, out);
						mat.get(0, 0, temp0);
						for (int i = 0; i < out.length; i++) {
							out[i] = (byte) (((out[i] & 0xff) + (temp0[i] & 0xff)) / 2);
						}
					} else {
						mat.get(0, 0, out);
					}
					noPegBg.put(0, 0, out);
				}

				// Comparison is with the last kept frame, not the previous sample, so slow change
				// builds up until it crosses the threshold.
				Mat preFrame = changedFrames.lastElement();

				// process2Frames takes ownership of mat: it either stores it as the new reference
				// or releases it, so mat is not used after this call.
				tempDiffCount = process2Frames(preFrame, mat);
				if (tempDiffCount > DIFF_THRESHOLD) {
					System.out.println("add frame:" + count);
					changedCount++;
				}
			}
			System.out.println("curr frame" + count);
			count++;
		}

		System.out.println("total_change" + changedCount);
		System.out.println("change_frame_size" + changedFrames.size());

		for (int i = 0; i < PATCH_NUM; i++) {
			for (int j = 0; j < PATCH_NUM; j++) {
				System.out.print(globalBitMap[i][j] + ",");
			}
			System.out.println();
		}

		// generateBackground reads globalBitMap and both lists, so it must run before they are
		// cleared below; it also releases the copies, which is why only clear is called on that
		// list.
		generateBackground();

		Mat bgV1 = new Mat();
		Imgproc.resize(finalBackground, bgV1, new Size(width, height));
		Highgui.imwrite("aaa.png", bgV1, new MatOfInt(Highgui.IMWRITE_PNG_COMPRESSION, 9));

		bgV1 = new Mat();
		Imgproc.resize(noPegBg, bgV1, new Size(width, height));
		Highgui.imwrite("bbb.png", bgV1, new MatOfInt(Highgui.IMWRITE_PNG_COMPRESSION, 9));

		finalBackground.release();
		forGeneratechangeFrames.clear();
		for (int i = 0; i < changedFrames.size(); i++) {
			changedFrames.get(i).release();
		}
		changedFrames.clear();
		globalBitMap = null;
		grayBackgroundValues = null;
		noPegBg.release();

		System.out.println("compare");
	}

	/**
	 * Runs a fresh DctCompare on the pair and returns its count of differing cells, which run
	 * checks against the same threshold. Above it, curFrame becomes the new reference and a clone
	 * with changed cells zeroed joins forGeneratechangeFrames; otherwise both are released.
	 */
	private int process2Frames(Mat preFrame, Mat curFrame) {

		DctCompare comparator = new DctCompare();
		Mat inputFinalImg = curFrame.clone();

		comparator.generatePatches(preFrame, curFrame);
		comparator.constructBitMap();
		if (comparator.diffCount > DIFF_THRESHOLD) {
			for (int i = 0; i < PATCH_NUM; i++) {
				for (int j = 0; j < PATCH_NUM; j++) {
					globalBitMap[i][j] += comparator.diffBitMap[i][j];
					if (comparator.diffBitMap[i][j] == 1) {
						// blank out the changed patch
						int patchColNum = curFrame.cols() / PATCH_NUM;
						int patchRowNum = curFrame.rows() / PATCH_NUM;
						// Cell (i, j) starts at row i*16 and column j*16, so cell (2, 5) covers
						// rows 32 to 47 and columns 80 to 95.
						int xOffset = i * patchRowNum;
						int yOffset = j * patchColNum;
						for (int p = 0; p < patchRowNum; p++) {
							for (int q = 0; q < patchColNum; q++) {
								// A new one-byte array holds 0, so each put writes 0.
								byte[] temp = new byte[1];
								inputFinalImg.put(xOffset + p, yOffset + q,
										temp);
							}
						}
					}
				}
			}
			changedFrames.add(curFrame);
			forGeneratechangeFrames.add(inputFinalImg);
		} else {
			curFrame.release();
			inputFinalImg.release();
		}

		comparator.clearMat();
		return comparator.diffCount;
	}

	private void generateBackground() {
		int changed_cnt = forGeneratechangeFrames.size();
		for (int i = 0; i < changed_cnt; i++) {
			Mat tempImage = forGeneratechangeFrames.get(i);
			addOneFrameToBg(tempImage);
			tempImage.release();
		}
		for (int p = 0; p < DEFAULT_SIZE; p++) {
			for (int q = 0; q < DEFAULT_SIZE; q++) {
				int tempX = p / (DEFAULT_SIZE / PATCH_NUM);
				int tempY = q / (DEFAULT_SIZE / PATCH_NUM);
				// Zeroed copies added 0 to the sum, so this is the number of kept frames in which
				// the cell was unchanged: with 5 kept frames and a cell zeroed in 2, sums in that
				// cell are divided by 3. Pixel (100, 300) lies in cell (6, 18).
				int tempDivide = changedFrames.size() - globalBitMap[tempX][tempY];

				byte[] temp = new byte[1];
				temp[0] = (byte) (grayBackgroundValues[p][q] / tempDivide);
				finalBackground.put(p, q, temp);
			}
		}
	}

	private void addOneFrameToBg(Mat frame) {
		for (int i = 0; i < PATCH_NUM; i++) {
			for (int j = 0; j < PATCH_NUM; j++) {
				addOnePatchToBg(i, j, frame);
			}
		}
	}

	private void addOnePatchToBg(int i, int j, Mat frame) {

		int patchColNum = frame.cols() / PATCH_NUM;
		int patchRowNum = frame.rows() / PATCH_NUM;
		int xOffset = i * patchRowNum;
		int yOffset = j * patchColNum;
		for (int p = 0; p < patchRowNum; p++) {
			for (int q = 0; q < patchColNum; q++) {
				byte[] temp = new byte[1];
				frame.get(xOffset + p, yOffset + q, temp);
				// The byte is read as unsigned 0 to 255; the int sum holds 40 frames of 255 with
				// room to spare.
				grayBackgroundValues[(xOffset + p)][(yOffset + q)] += temp[0] & 0xff;
			}
		}
	}

	/**
	 * Compares two same-sized gray images cell by cell. The call order is generatePatches,
	 * constructBitMap, then clearMat; diffCount is never reset, so one instance serves one
	 * comparison.
	 */
	private class DctCompare {
		private final static double THRESHOLD = 0.9;
		private Mat[][] aPatches;
		private Mat[][] bPatches;
		private int[][] diffBitMap;
		private int diffCount;

		public DctCompare() {
			aPatches = new Mat[PATCH_NUM][PATCH_NUM];
			bPatches = new Mat[PATCH_NUM][PATCH_NUM];
			diffBitMap = new int[PATCH_NUM][PATCH_NUM];
			diffCount = 0;
		}

		/**
		 * Flattens each 16x16 cell of both images into a 1x256 row in row-major order; pixel (17,
		 * 35) lands in cell (1, 2) at position 1*16 + 3 = 19.
		 */
		public void generatePatches(Mat aGray, Mat bGray) {
			int patchColNum = aGray.cols() / PATCH_NUM;
			int patchRowNum = aGray.rows() / PATCH_NUM;
			for (int i = 0; i < PATCH_NUM; i++) {
				for (int j = 0; j < PATCH_NUM; j++) {
					aPatches[i][j] = new Mat(1, patchColNum * patchRowNum,
							CvType.CV_8UC1);
					bPatches[i][j] = new Mat(1, patchColNum * patchRowNum,
							CvType.CV_8UC1);
				}
			}

			for (int i = 0; i < aGray.rows(); i++) {
				for (int j = 0; j < aGray.cols(); j++) {
					int idX = i / patchRowNum;
					int idY = j / patchColNum;
					int xOffset = i % patchRowNum;
					int yOffset = j % patchColNum;
					byte[] aGrayByte = new byte[1];
					byte[] bGrayByte = new byte[1];

					aGray.get(i, j, aGrayByte);
					bGray.get(i, j, bGrayByte);

					aPatches[idX][idY].put(0, xOffset * patchColNum + yOffset,
							aGrayByte);
					bPatches[idX][idY].put(0, xOffset * patchColNum + yOffset,
							bGrayByte);
				}
			}
		}

		public void constructBitMap() {
			for (int i = 0; i < PATCH_NUM; i++) {
				for (int j = 0; j < PATCH_NUM; j++) {
					diffBitMap[i][j] = 0;
					if (dctCmpOnePatch(aPatches[i][j], bPatches[i][j])) {
						diffBitMap[i][j] = 1;
						diffCount++;
					}
				}
			}
			System.out.println("diff_cnt" + diffCount);
		}

		/**
		 * Frees every patch matrix and drops both grids, so generatePatches cannot be called again
		 * on this instance.
		 */
		public void clearMat() {
			if (aPatches != null) {
				for (int i = 0; i < PATCH_NUM; i++) {
					for (int j = 0; j < PATCH_NUM; j++) {
						if (aPatches[i][j] != null) {
							aPatches[i][j].release();
							aPatches[i][j] = null;
						}
					}
				}
			}
			aPatches = null;

			if (bPatches != null) {
				for (int i = 0; i < PATCH_NUM; i++) {
					for (int j = 0; j < PATCH_NUM; j++) {
						if (bPatches[i][j] != null) {
							bPatches[i][j].release();
							bPatches[i][j] = null;
						}
					}
				}
			}
			bPatches = null;
		}

		/**
		 * On a single-row matrix Core.dct gives a one-dimensional transform of the 256 values.
		 * Converting back to 8-bit saturates, so negative coefficients become 0 and ones above 255
		 * become 255.
		 */
		private boolean dctCmpOnePatch(Mat aPatch, Mat bPatch) {
			Mat aImage = new Mat();
			aPatch.convertTo(aImage, CvType.CV_32FC1);
			Core.dct(aImage, aImage);
			aImage.convertTo(aImage, CvType.CV_8UC1);
			Mat bImage = new Mat();
			bPatch.convertTo(bImage, CvType.CV_32FC1);
			Core.dct(bImage, bImage);
			bImage.convertTo(bImage, CvType.CV_8UC1);

			boolean result = calPatchDiff(aImage, bImage);

			aImage.release();
			aImage = null;
			bImage.release();
			bImage = null;

			return result;
		}

		private boolean calPatchDiff(Mat aPatch, Mat bPatch) {
			Vector<Integer> aData = new Vector<Integer>();
			Vector<Integer> bData = new Vector<Integer>();
			byte[] aPatchByte = new byte[1];
			byte[] bPatchByte = new byte[1];
			for (int i = 0; i < aPatch.cols(); i++) {
				aPatch.get(0, i, aPatchByte);
				bPatch.get(0, i, bPatchByte);
				aData.add(aPatchByte[0] & 0xff);
				bData.add(bPatchByte[0] & 0xff);
			}
			double diffCos = calCosDiff(aData, bData);

			aData.clear();
			bData.clear();

			if (diffCos < THRESHOLD)
				return true;
			else
				return false;
		}

		/**
		 * Cosine similarity cross / (|a| |b|): for (3, 4) and (4, 3) that is 24 / (5 * 5) = 0.96,
		 * not below 0.9. If either vector is all zeros the result is 0 / 0.0, which is NaN, and
		 * NaN < 0.9 is false, so the cell counts as unchanged.
		 */
		private double calCosDiff(Vector<Integer> aVector, Vector<Integer> bVector) {
			int aSum = 0;
			int bSum = 0;
			int cross = 0;
			for (int i = 0; i < aVector.size(); i++) {
				aSum += aVector.get(i) * aVector.get(i);
				bSum += bVector.get(i) * bVector.get(i);
				cross += aVector.get(i) * bVector.get(i);
			}
			double aAbs = Math.sqrt(aSum);
			double bAbs = Math.sqrt(bSum);
			return cross / (aAbs * bAbs);
		}
	}
}
