/*
 * Robolectric tests of PullService, which polls the push server and turns queued messages into
 * notifications. RealSleepShadow makes SystemClock.sleep really sleep and releases a permit as
 * each sleep begins, so a test can wait until one poll is done. Each test gets a fresh GameServer
 * and an emptied semaphore.
 */
package com.zalrilin.qile.lszz.a.a.qitian.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import gameserver.GameServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepShadow.class)
public class PullServiceTest {

	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer("127.0.0.1", 8090);
		// The semaphore is static, so permits left by an earlier test's service loop are drained
		// first and tryAcquire counts only this test's polls.
		RealSleepShadow.sleeps.drainPermits();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Robolectric only records started services, so the one Splash asked for is created and
	 * started here by hand.
	 */
	private static void startFromSplash() {
		Splash splash = Launch.launch();
		Robolectric.buildService(PullService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void queuedMessageIsNotifiedAndOpensSplash() throws Exception {
		Launch.queue("Double gems", "Tonight from eight");
		startFromSplash();
		Notification n = Launch.awaitNotification();
		assertEquals("Double gems", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tonight from eight", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Splash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void blankMessageIsNotNotified() throws Exception {
		Launch.queue(" ", "Tonight from eight");
		startFromSplash();
		assertTrue(RealSleepShadow.sleeps.tryAcquire(10, TimeUnit.SECONDS));
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void runningServiceIsSeenAndNotStartedAgain() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, PullService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
		assertTrue(PullService.isPullServiceRunning(app));
		PullService.checkAndStartPullService(app);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void splitTimeWaitsUntilTenPastNextHour() {
		ShadowSystemClock.advanceBy(Duration.ofMinutes(25).plusSeconds(30));
		assertEquals((60 - 25 + 10) * 60_000L - 30_000L, new PullService().splitTime());
	}
}
