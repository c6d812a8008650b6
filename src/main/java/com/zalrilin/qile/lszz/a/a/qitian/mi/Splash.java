/*
 * Entry activity that makes sure PullService is running, starts BaseKot, and then finishes so that
 * it leaves the back stack.
 */
package com.zalrilin.qile.lszz.a.a.qitian.mi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrilin.qile.BaseKot;

public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PullService.checkAndStartPullService(this);
		startActivity(new Intent(this, BaseKot.class));
		finish();
	}
}
