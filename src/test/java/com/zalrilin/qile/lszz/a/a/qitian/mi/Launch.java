package com.zalrilin.qile.lszz.a.a.qitian.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.zalrilin.qile.BaseKot;
import com.zalrilin.qile.JniHelper;

import gameserver.GameServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: launches the app under Robolectric as the launcher does, and plays the game's native part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepShadow.class)
public class Launch {

	/** The params string the game hands to rechargeFixedGem. */
	static final String PARAMS = "{\"allParams\":{\"CHANNEL\":\"mi\",\"SERVER_ID\":\"s1\",\"STORE_PRICE\":60,"
			+ "\"ROLE_NAME\":\"Wukong\",\"PLAYER_ID\":\"p1\",\"PLAYER_LV\":\"12\",\"OWN_GEM\":\"300\","
			+ "\"VIP_LV\":\"2\",\"ARMY_GROUP_NAME\":\"Huaguo\"}}";

	/** Launches Splash as the launcher does and creates the game activity it started. */
	static Splash launch() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Robolectric.buildActivity(BaseKot.class, shadowOf(splash).getNextStartedActivity()).setup();
		return splash;
	}

	/** Signs the device in to the Xiaomi stand-in (uid 0: signed out) and logs in as the game does; waits for the game thread. */
	static void login(long uid, String session, boolean autoLogin) throws InterruptedException {
		MiCommplatform.getInstance().setAccount(uid == 0 ? null : new MiAccountInfo(uid, session));
		PlatformSDK.getInstance().SDKShowLogin(autoLogin);
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch gameThread = new CountDownLatch(1);
		BaseKot.static_BaseKot.runOnGLThread(gameThread::countDown);
		gameThread.await(5, TimeUnit.SECONDS);
	}

	/** Queues a message on the push server for the user type in sdk.txt. */
	static void queue(String title, String content) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://payment.example:8090/service/push/xiaomi").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(new JSONObject().put("title", title).put("content", content).toString().getBytes(StandardCharsets.UTF_8));
		}
		conn.getResponseCode();
	}

	/** Runs the main looper until value gives something, for up to ten seconds. */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = value.get();
			if (t != null) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing came in ten seconds");
	}

	static Notification awaitNotification() throws InterruptedException {
		NotificationManager nm = (NotificationManager) BaseKot.static_BaseKot.getSystemService(Context.NOTIFICATION_SERVICE);
		return await(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0));
	}

	@Test
	public void run() throws Exception {
		GameServer server = new GameServer("127.0.0.1", 8090);
		try {
			Splash splash = launch();
			login(10001, "session-10001", false);
			System.out.println("login handed to the game: openId=" + JniHelper.openId + " token=" + JniHelper.token
					+ " timeStamp=\"" + JniHelper.timeStamp + "\" autoLogin=" + JniHelper.autoLogin);

			PlatformSDK.getInstance().rechargeFixedGem(PARAMS);
			MiBuyInfo order = await(() -> MiCommplatform.getInstance().getBuyInfo());
			System.out.println("order handed to Xiaomi: cpOrderId=" + order.getCpOrderId() + " cpUserInfo="
					+ order.getCpUserInfo() + " amount=" + order.getAmount() + " extra=" + order.getExtraInfo());

			queue("Double gems", "Tonight from eight");
			Robolectric.buildService(PullService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
			Notification n = awaitNotification();
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getString(Notification.EXTRA_TEXT));
		} finally {
			server.stop();
		}
	}
}
