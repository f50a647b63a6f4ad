/*
 * Checks ResourceManager, which hands one shared resource to its Requests, one holder at a time.
 * Each waiting request is queued from its own daemon thread. A priority request should be served
 * first and the rest in arrival order, while a request released by another thread before it was
 * served is left waiting. Destroying the resource should wake every waiter with null and make
 * createRequest return null. The ResourceMain demo should end without printing anything.
 */
package com.wang.resourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.wang.Programs;

public class ResourceManagerTest {

	/**
	 * JUnit builds a new test instance for each method, so every test gets a fresh resource,
	 * manager and list.
	 */
	private final StringBuffer resource = new StringBuffer("res");
	private final ResourceManager<StringBuffer> manager = new ResourceManager<StringBuffer>(resource);
	/**
	 * A copy-on-write list, because request threads add to it while the test thread reads it.
	 */
	private final List<String> served = new CopyOnWriteArrayList<String>();

	/** Queues a request in its own thread, which notes when it is served and then releases. */
	private Thread queue(final String name, final Request<StringBuffer> r, final boolean isPrior) throws Exception {
		Thread t = new Thread() {
			public void run() {
				served.add(name + ":" + r.requestResource(isPrior));
				r.releaseResource();
			}
		};
		// Daemon threads let the JVM exit even if a waiter, such as the released one, is never
		// served.
		t.setDaemon(true);
		t.start();
		// Waits until the thread blocks in requestResource, or has already finished, so that
		// requests join the queue in the order they are queued here.
		while (t.getState() != Thread.State.WAITING && t.isAlive())
			Thread.sleep(5);
		return t;
	}

	@Test
	public void demoEndsWhenTheResourceIsDestroyed() throws Exception {
		assertEquals("", Programs.run(new File("."), 120, "com.wang.resourceManager.ResourceMain"));
	}

	@Test
	public void requestsAreServedInOrderWithPriorityNext() throws Exception {
		Request<StringBuffer> holder = manager.createRequest();
		assertSame(resource, holder.requestResource());
		Thread a = queue("a", manager.createRequest(), false);
		Request<StringBuffer> cancelled = manager.createRequest();
		Thread b = queue("b", cancelled, false);
		Thread c = queue("c", manager.createRequest(), false);
		Thread p = queue("p", manager.createRequest(), true);
		// The queued request is released from another thread. Nothing can be served yet, because
		// holder still has the resource.
		cancelled.releaseResource();
		assertEquals(0, served.size());
		holder.releaseResource();
		for (Thread t : new Thread[] { a, c, p })
			t.join(5000);
		// p was queued last but is served first because it asked with priority. a and c follow in
		// arrival order, and b never runs.
		assertEquals("[p:res, a:res, c:res]", served.toString());
		assertEquals(Thread.State.WAITING, b.getState());
	}

	@Test
	public void destroyWakesEveryWaiterWithNull() throws Exception {
		Request<StringBuffer> holder = manager.createRequest();
		holder.requestResource();
		Request<StringBuffer> other = manager.createRequest();
		// other never held the resource, so its destroy should leave the resource in place, and
		// the next two waiters should still block.
		other.destroyResource();
		Thread a = queue("w", manager.createRequest(), false);
		Thread b = queue("w", manager.createRequest(), false);
		holder.destroyResource();
		a.join(5000);
		b.join(5000);
		assertEquals("[w:null, w:null]", served.toString());
		assertNull(manager.createRequest());
	}
}
