/*
 * Runs as a background service that polls an HTTP endpoint for a broadcast message and shows it as
 * a system notification. On each start it builds the URL from the info.pushUrl and info.UserType
 * entries of the sdk.txt asset. It then starts a thread that loops until onDestroy sets the
 * volatile m_destroyed flag. Each pass sends a GET, turns the first element of a returned JSON
 * array into a notification when its title and content are both non-blank, and sleeps until ten
 * minutes past the next hour. checkAndStartPullService starts the service only if it is not
 * already in the running-services list.
 */
package com.zalrilin.qile.lszz.a.a.qitian.mi;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PullService extends Service{
	public static final String Pull_Tag = "kot_coco_java_pull";
	private String m_pushURL;
	/**
	 * Written by onDestroy on the main thread and read by the polling thread; volatile makes the
	 * loop see the change at its next check.
	 */
	private volatile boolean m_destroyed;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(Pull_Tag, " ------------------ PullService : onCreate");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(Pull_Tag, " ------------------ PullService : onStartCommand");
		// Each start command rereads the URL and starts another polling thread alongside any
		// already running.
		initPushURL();
		startPullService();
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		m_destroyed = true;
		Log.i(Pull_Tag, " ------------------ PullService : onDestroy");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(Pull_Tag, " ------------------ PullService : onBind");
		return null;
	}
	
	/**
	 * Decodes the body with the platform default charset and expects a JSON array, of which only
	 * the first element is used; errors are logged here and never rethrown.
	 */
	private void parseJSON(InputStream inStream) throws Exception{
		try{
			byte[] data = read(inStream);
			String json = new String(data);
			Log.i(Pull_Tag, " ---------- php json is : " + json);
					
			JSONArray array = new JSONArray(json);
			Log.i(Pull_Tag, " ---------- php JSONArray count is : " + array.length());
			if(array.length() > 0){
				JSONObject jsonObject = array.getJSONObject(0);
				Log.i(Pull_Tag, " ----- php json title : "+ jsonObject.getString("title"));
				Log.i(Pull_Tag, " ----- php json content : "+ jsonObject.getString("content"));
				String title = jsonObject.getString("title");
				String content = jsonObject.getString("content");
				Log.i(Pull_Tag, " -------------- kot pull title = " + title + " , content = " + content );
				Log.i(Pull_Tag, " -------------- kot title.trim() = "+title + " ,  content.trim() = " + content);
				Log.i(Pull_Tag, " -------------- kot title  is "+(title.trim() != "") + " ,  content.trim() is " +(content.trim() != "") );
				Log.i(Pull_Tag, " -------------- kot title.length = "+title.trim().length() + " ,  content.length = " + content.trim().length());
				// Both values must be non-blank after trimming, so a title made only of spaces
				// gives no notification.
				if(title.trim().length() > 0 && content.trim().length() > 0){
					notifyPushMsg(title,content);
				}
			}
		} 
		catch (Exception e) {
			Log.i(Pull_Tag, " --- kot push.notifyPushMsg exception");
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stream into memory in 1024-byte chunks and then closes it; on a read error it
	 * logs and returns the bytes read so far.
	 */
	public byte[] read(InputStream inStream) throws Exception
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try{
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			inStream.close();
		}
		catch (Exception e) {
			Log.i(Pull_Tag, " --- kot push.notifyPushMsg exception");
			e.printStackTrace();
		}
		return outputStream.toByteArray();
	}

	public void startPullService()
	{
		Log.i(Pull_Tag, " --- kot pullService : startPullService");
		Runnable getJSonRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Log.i(Pull_Tag, " --- kot pullService : startPullService -> Runnable");
				// Checked once per cycle, so after onDestroy the thread exits only once its
				// current sleep ends.
				while(!m_destroyed){
					Log.i(Pull_Tag, " --- kot pullService : startPullService -> Runnable : m_pushURL: " + m_pushURL);
					// An empty URL means initPushURL failed; it is retried here, and the next
					// request waits a full cycle.
					if (m_pushURL.length() > 0)
					{
						try
						{
							URL url = new URL(m_pushURL);
							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							// Only the connect time is limited; any reply other than 200 is
							// ignored until the next cycle.
							conn.setConnectTimeout(5000);
							conn.setRequestMethod("GET");
							int code = conn.getResponseCode();
							if (code == 200)
							{
								InputStream inStream = conn.getInputStream();
								parseJSON(inStream);
							}
						}
						catch (Exception e)
						{
							// Request errors are caught so the loop keeps running.
							System.out.println(" kot exception --- get push msg error : ");
							e.printStackTrace();
						}
					}
					else{
						initPushURL();
					}
					SystemClock.sleep(splitTime());
				}
			}
		};
		Thread thread = new Thread(getJSonRunnable);
		thread.start();
	}

	// milliseconds until ten minutes past the next full hour
	public long splitTime(){
		Log.i(Pull_Tag, " ---------- kot PullService::AlarmReceiver");
		Time time = new Time();
		time.setToNow();
		int year = time.year;
		int month = time.month;
		int date = time.monthDay;
		int hour = time.hour;
		int minute = time.minute;
		int second = time.second;
		Log.i(Pull_Tag, " ------------ kot PullService time now " + year + "-" + (month+1) + "-" + date + " :" + hour + ":" + minute + ":" +second);
		// Seconds since midnight are subtracted from the target. E.g. at 14:35:20 this gives 54600
		// - 52520 = 2080 s, waking at 15:10:00. At 14:05:00 it gives 3900 s, so the 14:10 slot is
		// skipped. The result always lies between 601 and 4200 s.
		long secondNow = time.hour * 3600 + time.minute * 60 + time.second;
		long sleepTime = (time.hour + 1) * 3600 + 600 - secondNow;
		Log.i(Pull_Tag, " ------------ kot PullService splitTime :" + sleepTime/3600 + ":" + sleepTime%3600/60 +":"+ sleepTime%60) ;
		return sleepTime * 1000;
	}


	public void notifyPushMsg(String title,String msg)
	{
		try{
			Log.i(Pull_Tag, " ---------- kot PullService::notifyPushMsg");
			
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// The app_name resource id serves as both the notification id and the
				// pending-intent request code, so each new message replaces the previous
				// notification.
				Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
				// Removes the notification once the user taps it.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			
				Intent intent = new Intent(this, Splash.class);
				// When the notification is tapped, these flags bring an existing Splash activity
				// to the front rather than stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
				notification.setLatestEventInfo(this, title, msg, contentIntent);
				nm.notify(R.string.app_name, notification);
			}
		catch (Exception e) {
			Log.i(Pull_Tag, " --- kot push.notifyPushMsg exception");
			e.printStackTrace();
		}
	}
	
	public void initPushURL(){
		Log.i(Pull_Tag, " ---------- kot PullService::getPlatformInfo");
		try{
			// The poll URL is pushUrl with UserType appended, e.g. a base ending in "type=" and
			// UserType "2" give a URL ending in "type=2".
			InputStream in = getResources().getAssets().open("sdk.txt");
			byte[] data = read(in);
			String json = new String(data);
			Log.i(Pull_Tag, " ---------- sdk.json json is : " + json);
			JSONObject sdkConfig = new JSONObject(json);
			// An empty config object leaves m_pushURL unchanged.
			if(sdkConfig.length() > 0){
				JSONObject jsonObject = sdkConfig.getJSONObject("info");
				Log.i(Pull_Tag, " ----- php json pushUrl : "+ jsonObject.getString("pushUrl"));
				Log.i(Pull_Tag, " ----- php json UserType : "+ jsonObject.getString("UserType"));
				m_pushURL = jsonObject.getString("pushUrl") + jsonObject.getString("UserType");
				Log.i(Pull_Tag, " ---- kot php Pull msg Url : " + m_pushURL);
			}
		} 
		catch (Exception e) {
			Log.i(Pull_Tag, " --- kot push.initPushURL exception");
			e.printStackTrace();
			// Any failure leaves an empty URL, which the polling loop takes as a cue to call this
			// method again.
			m_pushURL = "";
		}	
	}
	public static void checkAndStartPullService(Context contxt){
        if(!PullService.isPullServiceRunning(contxt)){
        	Log.i(Pull_Tag, " ------------------ Splash :  PullService will start");
        	Intent pullServiceIntent = new Intent(contxt,PullService.class);
        	contxt.startService(pullServiceIntent);
        }
    }
	public static boolean isPullServiceRunning(Context contxt)
	{
		// Checks only the first 30 running services and matches on the full class name; an empty
		// list counts as not running.
		ActivityManager manager = (ActivityManager) contxt.getSystemService(Context.ACTIVITY_SERVICE);
		
		int maxNum = 30;
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(maxNum);
		if (serviceList.size() > 0)
		{
			Log.i(Pull_Tag, "------------ kot splash com.zalrilin.qile.KingOfTower.PullService  check ");
			boolean isRunning = false;
			for(int i = 0;i < serviceList.size();i++){
				if (serviceList.get(i).service.getClassName().equals(PullService.class.getName()))
				{
					System.out.println("------------ kot splash com.zalrilin.qile.KingOfTower.PullService  is running  ");
					isRunning = true;
					break;
				}
			}
			
			
			Log.i(Pull_Tag, "------------ kot splash com.zalrilin.qile.KingOfTower.PullService  state is   " + isRunning );
			return isRunning;
		}
		return false;
	}
}
