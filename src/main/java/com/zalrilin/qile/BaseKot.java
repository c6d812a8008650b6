package com.zalrilin.qile;

import android.app.Activity;
import android.os.Bundle;

import com.zalrilin.qile.lszz.a.a.qitian.mi.PlatformSDK;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The game's Activity. The engine's GL thread is not in this repo: one game thread of its own stands for it.
public class BaseKot extends Activity {

	public static BaseKot static_BaseKot;
	private final ExecutorService glThread = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		static_BaseKot = this;
		PlatformSDK.getInstance().SDKinit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlatformSDK.getInstance().SDKonPause();
	}

	public void runOnGLThread(Runnable runnable) {
		glThread.execute(runnable);
	}
}
