/*
 * Gives every subclass a live PushServer whose address is written into NetworkUtility.serverUrl
 * before each test, and shuts it down after, so the views and clicks it records start empty for
 * every test.
 */
package com.belnovex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import pushserver.PushServer;

/**
 * Runs each test against a fresh stand-in push server, to which the SDK is pointed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected final Context context = RuntimeEnvironment.getApplication();
	protected PushServer server;

	@Before
	public void startServer() throws Exception {
		server = new PushServer();
		NetworkUtility.serverUrl = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Sleeping 10 ms between idles lets HTTP threads make progress; if the deadline passes
		// first, the final assertTrue fails the test.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
