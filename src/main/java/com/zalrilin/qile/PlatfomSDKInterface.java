/*
 * Base class that each channel's PlatformSDK extends: it holds the login fields and has an empty
 * pause hook that subclasses may override.
 */
package com.zalrilin.qile;

import org.json.JSONException;
import org.json.JSONObject;

// What every channel's PlatformSDK shares.
public abstract class PlatfomSDKInterface {

	protected String sdkToken;
	protected String sdkTimeStamp;
	protected String sdkOpen_id;

	public void SDKonPause() {
	}

	/**
	 * Throws JSONException when the text is not JSON or has no "allParams" object.
	 */
	public JSONObject getAllParamsFormStr(String allParamsStr) throws JSONException {
		return new JSONObject(allParamsStr).getJSONObject("allParams");
	}
}
