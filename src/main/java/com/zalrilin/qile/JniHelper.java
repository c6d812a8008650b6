package com.zalrilin.qile;

// The Java side of the game's native code, which is not in this repo: it keeps the login info it is handed.
public class JniHelper {

	public static String openId;
	public static String token;
	public static String timeStamp;
	public static boolean autoLogin;

	public static void saveLoginInfo(String openId, String token, String timeStamp, boolean autoLogin) {
		JniHelper.openId = openId;
		JniHelper.token = token;
		JniHelper.timeStamp = timeStamp;
		JniHelper.autoLogin = autoLogin;
	}
}
