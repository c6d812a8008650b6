/*
 * Connects the game to the MiCommplatform SDK for login and payment, and passes the results back
 * to native code. On login, SDKShowLogin stores the account uid and session in the inherited
 * open-id and token fields. Message 0 on the handler then hands these to JniHelper.saveLoginInfo
 * on the GL thread. Payment runs in order: rechargeFixedGem parses the order parameters into
 * fields and shows a waiting dialog, and a worker thread posts them to the payment server.
 * showPayResponseResult then keeps the returned cpOrderId, and message 10 builds a MiBuyInfo from
 * the same fields and starts miUniPay.
 */
package com.zalrilin.qile.lszz.a.a.qitian.mi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;
import com.zalrilin.qile.BaseKot;
import com.zalrilin.qile.JniHelper;
import com.zalrilin.qile.PlatfomSDKInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK extends PlatfomSDKInterface{

	/**
	 * Created by getInstance on first use and reused after that, so state set by login is still
	 * there when a later pay call reads it.
	 */
	private static PlatformSDK m_PlatformSDK = null;
	/**
	 * Waiting dialog shown while the order request is in flight; kept in a field so stopWaiting
	 * can dismiss it from whichever step finishes the request.
	 */
	private ProgressDialog dlg ;
	public static MiAppInfo appInfo ;
	/**
	 * The fields from here to m_armyGroupName hold the order parameters parsed by
	 * rechargeFixedGem; msgPayEntity and the handler's pay branch read them later, and each new
	 * recharge call replaces them.
	 */
	String m_pid ;
	int m_money ;
	String m_channel;
	String m_serverID;
	String m_gemOwn;
	int m_level;
	String m_roleName;
	String m_playerVip;
	String m_armyGroupName;
	/**
	 * Set from the server's cpOrderId just before message 10 is sent, so the pay branch reads the
	 * id from the latest reply.
	 */
	String m_orderid;
	/**
	 * Saved by SDKShowLogin and passed unchanged to native code when the login succeeds.
	 */
	boolean m_autoLogin ;
	
	/**
	 * Runs SDK results and worker-thread replies on the looper of the thread that built this
	 * instance; only ids 0 and 10 have branches here, and any other id reaches the default branch.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			{
				// The save is posted to the GL thread rather than run on the handler's thread; the
				// login fields are read when the runnable runs, after the login callback has set
				// them.
				BaseKot.static_BaseKot.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						JniHelper.saveLoginInfo(sdkOpen_id, sdkToken, sdkTimeStamp,m_autoLogin);
					} 
				});
			}
				break;
			case 10:
			{
				MiBuyInfo miBuyInfo =  new MiBuyInfo();
				miBuyInfo.setCpOrderId(m_orderid);
				// Joins server and channel into one string, e.g. server "12" and channel "mi" give
				// "12-mi".
				miBuyInfo.setCpUserInfo(m_serverID+"-"+m_channel);
				miBuyInfo.setAmount(m_money);
				Log.i("platformSDK","订单号m_orderid======="+m_orderid);
				
				Bundle mBundle =  new Bundle();
				mBundle.putString("balance", m_gemOwn); 
				mBundle.putString("vip", m_playerVip); 
				mBundle.putString("lv", String.valueOf(m_level)); 
				mBundle.putString("partyName", m_armyGroupName); 
				mBundle.putString("roleName", m_roleName);
				mBundle.putString("roleId", m_pid); 
				mBundle.putString("serverName", m_serverID);
				
				miBuyInfo.setExtraInfo(mBundle);
				
		        // Opens the SDK payment flow; the listener below maps its result to handler ids 5
		        // to 9, with 9 for any code not listed.
		        MiCommplatform.getInstance().miUniPay(BaseKot.static_BaseKot, miBuyInfo, new OnPayProcessListener() {
		            
		            // forwards the SDK pay result code to the handler as a message id
		            @Override
		            public void finishPayProcess(int code) {
		            	switch (code) {
						case 0:
							{
								handler.sendEmptyMessage(5);
							}
							break;
						case -18003:
							{
								handler.sendEmptyMessage(7);
							}
							break;
						case -18006:
							{
								handler.sendEmptyMessage(8);
							}
							break;
						case -18004:
							{
								handler.sendEmptyMessage(6);
								
							}
							break;
						default:
							{
								handler.sendEmptyMessage(9);
							}
							break;
		            	}
		            }
		        });
			}
				break;
			default:
				break;
			}			
		};
	};
	
	
	public static PlatformSDK getInstance()
	{
		// Creates the instance on the first call and returns that same instance on every later
		// call.
		if (m_PlatformSDK == null) m_PlatformSDK = new PlatformSDK();
		return m_PlatformSDK;
	}
	
	public static boolean userSDK()
	{
		return true;
	}

	private PlatformSDK()
	{
		// The inherited login fields start as empty strings, so the getters return empty strings
		// rather than null before any login.
		sdkToken = "";
		sdkTimeStamp = "";
		sdkOpen_id = "";
	}
		
	public String getSDKToken(){
		return sdkToken;
	}
	public String getSDKTimestamp(){
		return sdkTimeStamp;
	}
	public String getSDKOpen_id(){
		return sdkOpen_id;
	}

	public void SDKinit(){
		// Registers the app id, key and landscape orientation with the SDK; the login and pay
		// calls below use MiCommplatform.getInstance.
		appInfo = new MiAppInfo();
		appInfo.setAppId("YOUR_MI_APP_ID");
		appInfo.setAppKey("YOUR_MI_APP_KEY");
		
		appInfo.setOrientation(ScreenOrientation.horizontal);
	    MiCommplatform.Init(BaseKot.static_BaseKot, appInfo);
	}
    
	public void SDKShowLogin(boolean autoLogin){
		// Saved here because the login result arrives later in the callback, and handler message 0
		// reads the value then.
		m_autoLogin = autoLogin;
		MiCommplatform.getInstance().miLogin(BaseKot.static_BaseKot, new OnLoginProcessListener() {
		    
		    // forwards the SDK login result code to the handler as a message id
		    @Override
		    public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
		        switch (code) {
		            case 0:
		            {
		            	Log.i("platform","====登陆成功====");
		            	// On success the session id becomes the token and the numeric uid becomes
		            	// the open id as a decimal string, e.g. uid 12345 gives "12345"; the
		            	// timestamp is set to empty.
		            	long uid = accountInfo.getUid();
		            	String session = accountInfo.getSessionId();
		            	sdkToken = session;
		            	sdkTimeStamp = "";
		            	sdkOpen_id = String.valueOf(uid);
		            	Log.i("platform","sdkToken<==>session received");
		            	Log.i("platform","sdkOpen_id<==>sdkOpen_id==============="+sdkOpen_id);
		            	// Sent only after all three fields are set, so the handler's save sees the
		            	// new values.
		            	handler.sendEmptyMessage(0);
		            }
		                break;
		            case -102:
		            {
		            	handler.sendEmptyMessage(1);
		            }
		            	break;
		            case -12:
		            {
		            	handler.sendEmptyMessage(2);
		            }
		            	break;
		            case -18006:
		            {
		            	handler.sendEmptyMessage(3);
		            }
		            	break;
		            default:{
		            	handler.sendEmptyMessage(4);
		            }
		            	break;
		        }
		    }
		    
		});
	}
    
	public void rechargeFixedGem(String allParamsStr){
		
		try {
			// Reads the nested allParams object; bad JSON or a missing or mistyped key throws into
			// the catch, which shows a toast and sends no request.
			JSONObject jsonObject = new JSONObject(allParamsStr).getJSONObject("allParams");
			Iterator<String> keyIter = jsonObject.keys();
			while(keyIter.hasNext()) {
				String key = keyIter.next();
				Log.i("kot_coco_java_platform", "rechargeFixedGem -> params -> " + key + " : " + jsonObject.getString(key));
				}
			
			m_channel = jsonObject.getString("CHANNEL");
			m_serverID = jsonObject.getString("SERVER_ID");
			// getInt accepts a number or a numeric string; the same amount goes into the server
			// request and into MiBuyInfo.setAmount.
			m_money = jsonObject.getInt("STORE_PRICE");
			m_roleName = jsonObject.getString("ROLE_NAME");
			m_pid = jsonObject.getString("PLAYER_ID");
			// PLAYER_LV is read as a string and then parsed, so a non-numeric level throws
			// NumberFormatException into the same catch.
			m_level = Integer.valueOf(jsonObject.getString("PLAYER_LV"));
			m_gemOwn =jsonObject.getString("OWN_GEM");
			m_playerVip = jsonObject.getString("VIP_LV");	
			m_armyGroupName = jsonObject.getString("ARMY_GROUP_NAME");
			// Shown on the calling thread before the network work starts; showPayResponseResult or
			// the catch in msgPayEntity dismisses it.
			startWaiting();
			new Thread(new Runnable() {
				public void run() {
					msgPayEntity("https://payment.example:8090/service/pay/xiaomi");
				}
			}).start();
		} 
		catch (Exception e) {
			Toast.makeText(BaseKot.static_BaseKot, "充值接口解析数据异常", Toast.LENGTH_LONG).show();
		}
	}	
	/**
	 * Parses with the inherited getAllParamsFormStr and logs each key and value; nothing else is
	 * done with them, and a parse failure shows a toast.
	 */
	public void SDKLoginServer(String allParamsStr){
		try{
			JSONObject jsonObject = getAllParamsFormStr(allParamsStr);
			Iterator<String> keyIter = jsonObject.keys();
			while(keyIter.hasNext()) {
				String key = keyIter.next();
				Log.i("kot_coco_java_platform", "rechargeFixedGem -> params -> " + key + " : " + jsonObject.getString(key));
			}
		} 
		catch (Exception e) {
			Toast.makeText(BaseKot.static_BaseKot, "充值接口解析数据异常", Toast.LENGTH_LONG).show();
		}


	}	
	public void SDKonPause(){
		super.SDKonPause();
		
	}
	private void mateText(String text){
		Toast.makeText(BaseKot.static_BaseKot, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Runs on the worker thread started by rechargeFixedGem and sends the server id, channel,
	 * amount and login open id as a JSON body, such as
	 * {"serverid":"12","channel":"mi","amount":6,"openid":"12345"}.
	 */
	private void msgPayEntity(String action) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("serverid", m_serverID);
			jsonObject.put("channel", m_channel);
			jsonObject.put("amount", m_money);
			jsonObject.put("openid", sdkOpen_id);
			String json = jsonObject.toString();
			System.out.println("支付 entity请求 json ============" + json);
			HttpPost httpPost = new HttpPost(action);
			
			StringEntity requestHttpEntity = new StringEntity(json);
			httpPost.setEntity(requestHttpEntity);

			HttpClient httpClient = new DefaultHttpClient();
			// Blocking call; any connection or I/O error goes to the catch, which dismisses the
			// dialog and shows a toast on the UI thread.
			HttpResponse response = httpClient.execute(httpPost);

			showPayResponseResult(response);

		} catch (Exception e) {
			e.printStackTrace();
			stopWaiting();
			makeText("网络异常,请重新登录");
		}
	}

	/**
	 * Reads the whole reply body and dismisses the waiting dialog. If the JSON holds msg,
	 * cpOrderId and ret, it stores the order id and sends message 10 to start the SDK payment. A
	 * null response returns at once.
	 */
	private void showPayResponseResult(HttpResponse response) {
		if (response == null) {
			return;
		}

		String result = "";

		HttpEntity httpEntity = response.getEntity();

		try {
			InputStream inputStream = httpEntity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));

			String line = "";
			// Lines are joined with no separator, so a JSON body still parses but loses its line
			// breaks.
			while ((line = reader.readLine()) != null) {
				result += line;
			}
			stopWaiting();
			System.out.println("支付 entity请求 result ============" + result);

			// An empty body carries no order id, so the flow stops here with a toast.
			if (result == null || result.length() == 0) {
				makeText("获取订单号失败");
				return;
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					String msg = jo.getString("msg");
					String cpOrderId  = jo.getString("cpOrderId");
					// All three keys must be present even though only cpOrderId is used; a missing
					// one throws and ends the flow with a toast.
					String ret = jo.getString("ret");
					Log.i("platformSDK","msg======="+msg+" ,cpOrderId"+cpOrderId+" ,ret========"+ret);
					m_orderid = cpOrderId;
					handler.sendEmptyMessage(10);
				
				} catch (JSONException e) {
					makeText( "获取订单号异常");
					return;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			makeText( "网络异常,请重新登录");
		}
	}
	private void makeText(final String text){
		// Posts the toast to the UI thread, so it can be called from the worker thread that runs
		// the request.
		BaseKot.static_BaseKot.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseKot.static_BaseKot, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	  private void startWaiting() {
	        // Dismisses any dialog still showing, so at most one is visible at a time.
	        stopWaiting();
	        dlg = new ProgressDialog(BaseKot.static_BaseKot);
	        dlg.setMessage("请稍后......");
	        // Not cancelable, so the back key cannot close the dialog while the request runs.
	        dlg.setCancelable(false);
	        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            
	            // swallow the search key while waiting
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	                    return true;
	                }
	                
	                return false;
	            }
	        });
	        dlg.show();
	    }
	    
	    private void stopWaiting() {
	        if (dlg != null && dlg.isShowing()) {
	            dlg.dismiss();
	        }
	    }
	private static native void saveLoginInfo(String openId,String token,String timeStamp,boolean autoLogin);
}
