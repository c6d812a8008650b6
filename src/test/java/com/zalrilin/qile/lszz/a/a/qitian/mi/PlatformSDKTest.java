package com.zalrilin.qile.lszz.a.a.qitian.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;
import com.zalrilin.qile.BaseKot;
import com.zalrilin.qile.JniHelper;

import gameserver.GameServer;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformSDKTest {

	/**
	 * The toast text expected when a params string can't be parsed, compared exactly.
	 */
	private static final String PARSE_ERROR = "充值接口解析数据异常";
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer("127.0.0.1", 8090);
	}

	/**
	 * Frees port 8090 so that the next test's server can bind it, even after a failed test.
	 */
	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void splashStartsPullServiceAndGameWhichInitsSdk() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Each getNextStarted call removes what it returns, so the service is read before the
		// activity.
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(PullService.class.getName(), service.getComponent().getClassName());
		Intent game = shadowOf(splash).getNextStartedActivity();
		BaseKot kot = Robolectric.buildActivity(BaseKot.class, game).setup().get();
		assertTrue(splash.isFinishing());
		assertSame(kot, BaseKot.static_BaseKot);
		// getInstance is non-null only after Init, so this also shows that BaseKot's SDKinit
		// called Init.
		assertEquals(ScreenOrientation.horizontal, MiCommplatform.getInstance().getAppInfo().getOrientation());
	}

	@Test
	public void loginHandsAccountToGameOnlyWhenSignedIn() throws Exception {
		Launch.launch();
		String before = JniHelper.openId;
		Launch.login(0, null, true);
		assertEquals(before, JniHelper.openId);

		// The uid reaches the game as its decimal string and the session as its token, with an
		// empty timeStamp.
		Launch.login(20002, "session-20002", true);
		assertEquals("20002", JniHelper.openId);
		assertEquals("session-20002", JniHelper.token);
		assertEquals("", JniHelper.timeStamp);
		assertTrue(JniHelper.autoLogin);
		assertEquals("20002", PlatformSDK.getInstance().getSDKOpen_id());
		assertEquals("session-20002", PlatformSDK.getInstance().getSDKToken());
	}

	/**
	 * A valid string must be logged with one line ending "SERVER_ID : s1" and must show no toast.
	 * A string without allParams must toast PARSE_ERROR.
	 */
	@Test
	public void loginServerLogsParamsOrToastsOnBadString() {
		Launch.launch();
		PlatformSDK.getInstance().SDKLoginServer(Launch.PARAMS);
		assertTrue(ShadowLog.getLogsForTag("kot_coco_java_platform").stream()
				.anyMatch(log -> log.msg.endsWith("SERVER_ID : s1")));
		assertNull(ShadowToast.getTextOfLatestToast());

		PlatformSDK.getInstance().SDKLoginServer("{\"params\":{}}");
		assertEquals(PARSE_ERROR, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rechargeMakesOrderOnServerAndHandsItToXiaomi() throws Exception {
		Launch.launch();
		Launch.login(10001, "session-10001", false);
		PlatformSDK.getInstance().rechargeFixedGem(Launch.PARAMS);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());

		MiBuyInfo buy = Launch.await(() -> MiCommplatform.getInstance().getBuyInfo());
		JSONObject order = server.getOrders().get(0);
		assertEquals("s1", order.getString("serverid"));
		assertEquals("mi", order.getString("channel"));
		assertEquals(60, order.getInt("amount"));
		assertEquals("10001", order.getString("openid"));
		// cpUserInfo joins serverid and channel with a dash, so s1 and mi give "s1-mi".
		assertEquals(order.getString("cpOrderId"), buy.getCpOrderId());
		assertEquals("s1-mi", buy.getCpUserInfo());
		assertEquals(60, buy.getAmount());
		// Bundle keys map from params: OWN_GEM→balance, VIP_LV→vip, PLAYER_LV→lv,
		// ARMY_GROUP_NAME→partyName, ROLE_NAME→roleName, PLAYER_ID→roleId, SERVER_ID→serverName.
		Bundle extra = buy.getExtraInfo();
		assertEquals("300", extra.getString("balance"));
		assertEquals("2", extra.getString("vip"));
		assertEquals("12", extra.getString("lv"));
		assertEquals("Huaguo", extra.getString("partyName"));
		assertEquals("Wukong", extra.getString("roleName"));
		assertEquals("p1", extra.getString("roleId"));
		assertEquals("s1", extra.getString("serverName"));
		assertFalse(waiting.isShowing());
	}

	/**
	 * With PLAYER_LV removed, parsing fails before any request is sent. The half-second sleep
	 * gives a stray request time to arrive.
	 */
	@Test
	public void rechargeWithMissingParamToastsAndSendsNothing() throws Exception {
		Launch.launch();
		PlatformSDK.getInstance().rechargeFixedGem(Launch.PARAMS.replace("\"PLAYER_LV\":\"12\",", ""));
		assertEquals(PARSE_ERROR, ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		assertTrue(server.getOrders().isEmpty());
	}

	/**
	 * Replaces the server with one on the same port that answers 200 with an empty body, so no
	 * cpOrderId can be read from the reply.
	 */
	@Test
	public void emptyPayReplyToastsFromNetworkThread() throws Exception {
		server.stop();
		HttpsServer empty = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
		empty.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		// A length of -1 sends headers with no body.
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		try {
			Launch.launch();
			PlatformSDK.getInstance().rechargeFixedGem(Launch.PARAMS);
			assertEquals("获取订单号失败", Launch.await(ShadowToast::getTextOfLatestToast));
		} finally {
			empty.stop(0);
		}
	}
}
