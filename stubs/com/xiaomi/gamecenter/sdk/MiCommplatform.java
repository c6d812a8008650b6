// Stand-in for the Xiaomi game-center SDK's sign-in and billing, which no registry serves: only the members this app calls.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {

	public static final int LOGIN_FAILED = -102;
	public static final int PAY_FAILED = -18003;

	private static MiCommplatform instance;

	private final MiAppInfo appInfo;
	private MiAccountInfo account;
	private MiBuyInfo buyInfo;

	private MiCommplatform(MiAppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public static void Init(Context context, MiAppInfo appInfo) {
		instance = new MiCommplatform(appInfo);
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	public MiAppInfo getAppInfo() {
		return appInfo;
	}

	/** The account this device is signed in with, as a person signs in; null signs out. */
	public void setAccount(MiAccountInfo account) {
		this.account = account;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		if (account == null) {
			listener.finishLoginProcess(LOGIN_FAILED, null);
		} else {
			listener.finishLoginProcess(0, account);
		}
	}

	/** The order last handed to miUniPay. */
	public MiBuyInfo getBuyInfo() {
		return buyInfo;
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		this.buyInfo = buyInfo;
		listener.finishPayProcess(PAY_FAILED);
	}
}
