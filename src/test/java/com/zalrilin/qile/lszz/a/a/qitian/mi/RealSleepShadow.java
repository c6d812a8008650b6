package com.zalrilin.qile.lszz.a.a.qitian.mi;

import android.os.SystemClock;

import java.util.concurrent.Semaphore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** Test-only: SystemClock.sleep really sleeps, as on a device, so PullService's loop polls once and waits. */
@Implements(SystemClock.class)
public class RealSleepShadow extends ShadowPausedSystemClock {

	/** A permit each time a sleep begins: PullService has finished a poll. */
	static final Semaphore sleeps = new Semaphore(0);

	@Implementation
	protected static void sleep(long ms) {
		sleeps.release();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
