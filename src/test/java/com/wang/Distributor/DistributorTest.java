/*
 * Checks the first distributor in two ways. The TestDistributor demo runs for three seconds in its
 * own process. A shared default MatDistributor is used directly: its applyConfig moves registered
 * pipes between passthroughPipes and blockPipes according to the mode. Data sent to passthrough
 * pipes should come back in the order sent, while blocked pipes give null.
 */
package com.wang.Distributor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.wang.Programs;

public class DistributorTest {

	@Test
	public void demoSendsDataToTheVideoPipes() throws Exception {
		// The demo does not end by itself, so runFor stops it after three seconds and requires
		// that it was still running then.
		String out = Programs.runFor(new File("."), 3, "com.wang.Distributor.TestDistributor");
		assertTrue(out, out.contains("Data consumed by video_pipe_1"));
		assertTrue(out, out.contains("Data consumed by video_pipe_4"));
		assertFalse(out, out.contains("loi_pipe"));
	}

	@Test
	public void onlyOpenPipesTakeDataInOrder() {
		MatDistributor dis = MatDistributor.getDefaultInstance();
		// Under the loi config the LOI pipe is open and the video pipe is blocked; the video
		// config below swaps them.
		dis.applyConfig("loi");
		VideoMatPipe video = new VideoMatPipe(MatPipe.FORMAT.FRAME_GRAY, "test_video");
		LOIMatPipe loi = new LOIMatPipe(MatPipe.FORMAT.FRAME_GRAY, "test_loi");
		dis.registerPipeToDistributor(video.name, video);
		dis.registerPipeToDistributor(loi.name, loi);
		assertTrue(dis.blockPipes.containsKey("test_video"));
		assertTrue(dis.passthroughPipes.containsKey("test_loi"));

		Data first = new Data(1);
		Data second = new Data(2);
		dis.toDistribute(first);
		dis.toDistribute(second);
		assertNull(video.retrieve());
		assertSame(first, loi.retrieve());
		assertSame(second, loi.retrieve());
		assertNull(loi.retrieve());

		dis.applyConfig("video");
		assertTrue(dis.passthroughPipes.containsKey("test_video"));
		assertTrue(dis.blockPipes.containsKey("test_loi"));
		dis.toDistribute(first);
		assertSame(first, video.retrieve());
		assertNull(loi.retrieve());

		// The default instance is shared, so the test pipes are removed to keep them out of other
		// tests.
		dis.unregisterPipeFromDistributor("test_video");
		dis.unregisterPipeFromDistributor("test_loi");
	}
}
