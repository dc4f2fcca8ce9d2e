/*
 * Stores the push client's schedule and state in Android system settings: the last pull time, the
 * next pull interval, the last message id and a daily silence window. needToPull combines them to
 * decide whether a pull may run now; the setters write the values back, with the interval clamped
 * to a floor.
 */
package com.elvator.push;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.elvator.device.DeviceInfo;

import java.util.Calendar;

public class PushConfig {
	/**
	 * Times are in milliseconds: INTERVAL is 30 minutes and the default interval, MIN_INTERVAL 2
	 * minutes and the smallest interval stored.
	 */
	public static final int INTERVAL = 30 * 60 * 1000;
	public static final int MIN_INTERVAL = 2 * 60 * 1000;
	
	private static String KEY_LAST_TIMESTAMP = "dmpush.last.timestamp";
	private static String KEY_NEXT_INTERVAL = "dmpush.next.interval";
	private static String KEY_LAST_ID = "dmpush.last.id";
	private static String KEY_V2_LAST_ID = "v2_dmpush.last.id";
	private static String KEY_SILENCE_START = "dmpush.silence.start";
	private static String KEY_SILENCE_END = "dmpush.silence.end";
	
	public static String V2_PUSH_NOTIFY_KEY = "v2_dmpush.notify";
	
	public static final int DELTA = 3 * 1000;
	public static final int MAX_RECORD = 20;
	
	public static int getDefaultValue(){
		// Returns 0 when DeviceInfo reports enabled by default, otherwise 1.
		return DeviceInfo.isEnabledByDefault() ? 0 : 1;
	}
	
	public static long getLastPullTime(Context context) {
		return Settings.System.getLong(context.getContentResolver(), KEY_LAST_TIMESTAMP, 0);
	}

	public static int getLastPushId(Context context) {
		return Settings.System.getInt(context.getContentResolver(), KEY_V2_LAST_ID, 0);
	}

	public static long getNextInterval(Context context) {
		return Settings.System.getLong(context.getContentResolver(), KEY_NEXT_INTERVAL, INTERVAL);
	}
	
	public static int getSilenceEnd(Context context) {
		return Settings.System.getInt(context.getContentResolver(),KEY_SILENCE_END, -1);
	}
	
	public static int getSilenceStart(Context context) {
		return Settings.System.getInt(context.getContentResolver(), KEY_SILENCE_START, -1);
	}

	public static boolean needToPull(Context context) {
		long now = System.currentTimeMillis();
		long lastTime = getLastPullTime(context);

		Log.d("DMPUSH", "now =" + now);
		Log.d("DMPUSH", "lastTime =" + lastTime);

		// DELTA adds 3 seconds of slack: with the default 1,800,000 ms interval, a last pull
		// 1,797,500 ms ago gives 1,800,500 and counts as due. With no stored time, lastTime is 0
		// and the check passes.
		boolean timeEnough = now - lastTime + PushConfig.DELTA >= getNextInterval(context);
		if(!timeEnough){
			return false;
		}
		
		Calendar cal = Calendar.getInstance();
		int nowHour = cal.get(Calendar.HOUR_OF_DAY);
		int silenceStart = getSilenceStart(context);
		int silenceEnd = getSilenceEnd(context);
		
		 
		// Either bound left at its default of -1 turns the silence window off, so only elapsed
		// time decides.
		if(silenceStart < 0 || silenceEnd < 0){
			return true;
		}
		
		// pulling is only allowed for hours in (silenceStart, silenceEnd]
		boolean silence = nowHour  > silenceEnd || nowHour <= silenceStart;
		// With start 8 and end 22, hours 9 through 22 may pull, while 23 and 0 through 8 may not.
		return !silence;
	}

	public static void setNextInterval(Context context, long interval) {
		
		// A requested 60,000 ms is stored as 120,000.
		if(interval < MIN_INTERVAL){
			interval = MIN_INTERVAL;
		}
			Settings.System.putLong(context.getContentResolver(),KEY_NEXT_INTERVAL, interval);
	}

	public static void setLastPullTime(Context context, long time) {
			Settings.System.putLong(context.getContentResolver(),KEY_LAST_TIMESTAMP,time);
	}

	public static void setLastPushId(Context context, int newId) {
			// The id goes under both the v2 key and KEY_LAST_ID, while getLastPushId reads only
			// the v2 key.
			Settings.System.putInt(context.getContentResolver(), KEY_V2_LAST_ID, newId);
			Settings.System.putInt(context.getContentResolver(),KEY_LAST_ID, newId);
	}
	
	public static void setSilenceEnd(Context context, int end) {
			Settings.System.putInt(context.getContentResolver(),KEY_SILENCE_END,end);
	}
	
	public static void setSilenceStart(Context context, int start) {
			Settings.System.putInt(context.getContentResolver(), KEY_SILENCE_START, start);
	}
}
