/*
 * Checks the second distributor, in which each MatPipe belongs to one mode and applyConfig sets
 * which mode receives data. Data sent while a mode is active should reach only that mode's pipes.
 * Retrieve on an empty pipe should block until data arrives rather than return null. A test
 * subclass of FramePool checks that checkOut expires invalid or stale items and falls back to
 * create when nothing usable is left.
 */
package com.wang.newDistributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.wang.Distributor.Data;
import com.wang.Programs;

public class DistributorTest {

	@Test
	public void demoSendsDataToThePipesOfTheMode() throws Exception {
		String out = Programs.runFor(new File("."), 3, "com.wang.newDistributor.TestDistributor");
		assertTrue(out, out.contains("switch mode to video"));
		assertTrue(out, out.contains("Data consumed by video_pipe_1"));
	}

	@Test
	public void pipesTakeDataOfTheirModeAndRetrieveWaitsForIt() throws Exception {
		MatDistributor dis = MatDistributor.getDefaultInstance(SharedContext.MODE_VIDEO);
		dis.applyConfig(SharedContext.MODE_VIDEO);
		MatPipe video = new MatPipe(SharedContext.MODE_VIDEO, "test_video");
		final MatPipe loi = new MatPipe(SharedContext.MODE_LOI, "test_loi");
		dis.registerPipeToDistributor(video);
		dis.registerPipeToDistributor(loi);

		Data first = new Data(1);
		dis.toDistribute(first);
		assertEquals(1, video.getSize());
		assertEquals(0, loi.getSize());
		assertSame(first, video.retrieve());

		final Data[] got = new Data[1];
		Thread reader = new Thread() {
			public void run() {
				got[0] = loi.retrieve();
			}
		};
		reader.start();
		// Polling until the reader is WAITING makes sure it is already blocked inside retrieve
		// before the mode changes.
		while (reader.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		// Data sent in zone-count mode should not reach the LOI pipe, so the reader should still
		// have nothing after 200 ms.
		dis.applyConfig(SharedContext.MODE_ZONE_COUNT);
		dis.toDistribute(new Data(2));
		Thread.sleep(200);
		assertNull(got[0]);
		dis.applyConfig(SharedContext.MODE_LOI);
		Data third = new Data(3);
		dis.toDistribute(third);
		// The join timeout stops a retrieve that never returns from hanging the test.
		reader.join(5000);
		assertSame(third, got[0]);
		// The video pipe should get nothing once its mode is no longer active.
		assertEquals(0, video.getSize());

		dis.unregisterPipeFromDistributor("test_video");
		dis.unregisterPipeFromDistributor("test_loi");
	}

	/**
	 * Pool records every item it expires, and any item starting with bad fails validation.
	 */
	private static class Pool extends FramePool<String> {
		List<String> expired = new ArrayList<String>();

		protected String create() {
			return "created";
		}

		public boolean validate(String o) {
			return !o.startsWith("bad");
		}

		public void expire(String o) {
			expired.add(o);
		}
	}

	@Test
	public void framePoolHandsOutValidItemsBeforeTheyExpire() throws Exception {
		Pool pool = new Pool();
		pool.checkIn("bad");
		Thread.sleep(5);
		pool.checkIn("good");
		// checkOut should return good and expire bad along the way. With the pool then empty, the
		// next checkOut falls back to create.
		assertEquals("good", pool.checkOut());
		assertEquals("[bad]", pool.expired.toString());
		assertEquals("created", pool.checkOut());

		pool.checkIn("old");
		Thread.sleep(3100);
		// After more than three seconds, old should have expired, so checkOut creates a new item
		// and the pool is left empty.
		assertEquals("created", pool.checkOut());
		assertEquals("[bad, old]", pool.expired.toString());
		assertEquals(0, pool.getSize());
	}
}
