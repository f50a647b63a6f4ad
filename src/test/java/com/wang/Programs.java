package com.wang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;

/**
 * Test helper: runs a program as its users do, in a folder of its own, and draws its input.
 */
public class Programs {

	public static final String FULLBODY = "/usr/share/opencv4/haarcascades/haarcascade_fullbody.xml";

	/** Skips the calling test where the openpnp jar holds no native library. */
	public static void assumeOpenCv() {
		Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux")
				&& System.getProperty("os.arch").matches("amd64|x86_64|x86|i[3-6]86"));
		nu.pattern.OpenCV.loadLocally();
	}

	/** Runs a main class in dir until it ends, and returns what it printed. */
	public static String run(File dir, int seconds, String... command) throws Exception {
		return start(dir, seconds, true, command);
	}

	/** Runs a main class that never ends for the given time, then stops it. */
	public static String runFor(File dir, int seconds, String... command) throws Exception {
		return start(dir, seconds, false, command);
	}

	private static String start(File dir, int seconds, boolean ends, String... command) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(command));
		File log = File.createTempFile("run", ".log");
		log.deleteOnExit();
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		boolean ended = p.waitFor(seconds, TimeUnit.SECONDS);
		if (!ended)
			p.destroy();
		p.waitFor();
		String out = new String(Files.readAllBytes(log.toPath()));
		assertEquals(out, ends, ended);
		if (ends)
			assertEquals(out, 0, p.exitValue());
		return out;
	}

	/** Calls a public static method with string arguments: class, method, arguments. */
	public static void main(String[] args) throws Exception {
		Class<?>[] types = new Class<?>[args.length - 2];
		Arrays.fill(types, String.class);
		Method m = Class.forName(args[0]).getMethod(args[1], types);
		m.invoke(null, (Object[]) Arrays.copyOfRange(args, 2, args.length));
	}

	/** A light 480x320 frame, with a dark stick figure about 160 px tall centred on x when x >= 0. */
	public static Mat frame(int x) {
		Mat m = new Mat(320, 480, CvType.CV_8UC3, new Scalar(200, 200, 200));
		if (x < 0)
			return m;
		Scalar d = new Scalar(30, 30, 30);
		Core.circle(m, new Point(x, 75), 14, d, -1);
		Core.rectangle(m, new Point(x - 12, 92), new Point(x + 12, 155), d, -1);
		Core.line(m, new Point(x - 12, 96), new Point(x - 26, 150), d, 7);
		Core.line(m, new Point(x + 12, 96), new Point(x + 26, 150), d, 7);
		Core.line(m, new Point(x - 6, 155), new Point(x - 16, 220), d, 8);
		Core.line(m, new Point(x + 6, 155), new Point(x + 16, 220), d, 8);
		return m;
	}

	/** Writes an image in the given format (".png" or ".jpg") whatever the file's name. */
	public static void write(File file, String format, Mat m) throws IOException {
		MatOfByte buf = new MatOfByte();
		assertTrue(Highgui.imencode(format, m, buf));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), buf.toArray());
		m.release();
	}

	/**
	 * Writes the frames that VideoCapture reads in place of the video
	 * "8600062_es-2015-04-21-15-00-02_1_89929.3gp": numbered images under that name, the figure
	 * standing from frame figureFrom at x0 and moving step px a frame, cut to width by height.
	 */
	public static void writeVideo(File dir, int frames, int figureFrom, int x0, int step, int width, int height) throws IOException {
		for (int n = 0; n < frames; n++) {
			int x = n < figureFrom ? -1 : x0 + step * (n - figureFrom);
			write(new File(dir, (8600062 + n) + "_es-2015-04-21-15-00-02_1_89929.3gp"), ".png", frame(x).submat(0, height, 0, width));
		}
	}
}
