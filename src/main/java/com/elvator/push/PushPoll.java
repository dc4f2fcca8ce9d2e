/*
 * Each run either skips the network and only re-arms the alarm, or pulls on a new thread and
 * re-arms once the pull ends, even if it failed. The pull merges the received messages with the
 * stored ones, keeps the newest PushConfig.MAX_RECORD by push time, and notifies with the newest
 * text. The last push id and the next interval live in PushConfig and carry from one run to the
 * next.
 */
package com.elvator.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.music.tv.R;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's push poll: at the app's start and at each alarm after PushConfig.getNextInterval,
 * when PushConfig.needToPull, it posts the last push id with the device snapshot to
 * PushFusion.SERVER_ADDRESS off the main thread. New messages go into PushDb and a notification
 * opens PushMsgActivity.
 */
public class PushPoll extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The thread and the alarm outlive this broadcast, so they get the application context.
		start(context.getApplicationContext());
	}

	public static void start(final Context context) {
		if (!PushConfig.needToPull(context)) {
			schedule(context);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					pull(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the catch, so an exception in pull still leaves the next alarm set.
				schedule(context);
			}
		}.start();
	}

	private static void schedule(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An equal PendingIntent (same request code 0 and intent) each time means a new schedule
		// replaces the pending alarm instead of adding one.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PushConfig.getNextInterval(context),
				PendingIntent.getBroadcast(context, 0, new Intent(context, PushPoll.class), 0));
	}

	/** The answer: {"code":200, "items":[PushMessage…], "nextInterval": seconds}. */
	static void pull(Context context) throws Exception {
		DeviceFeature.getInstance().init(context);
		HttpRequest request = HttpRequest.post(PushFusion.SERVER_ADDRESS);
		request.connectTimeout(10000);
		request.readTimeout(10000);
		request.form("lastId", String.valueOf(PushConfig.getLastPushId(context)));
		request.form("device", DeviceFeature.getInstance().toJSON());
		request.form("network", String.valueOf(PushFusion.getNetworkType(context)));
		// A non-OK status or a code other than 200 returns before any PushConfig value is changed.
		if (!request.ok()) {
			return;
		}
		JSONObject answer = JSON.parseObject(request.body());
		if (answer.getIntValue("code") != 200) {
			return;
		}
		PushConfig.setLastPullTime(context, System.currentTimeMillis());
		// nextInterval arrives in seconds and is stored in milliseconds, so 300 becomes 300000.
		PushConfig.setNextInterval(context, answer.getLongValue("nextInterval") * 1000);
		List<PushMessage> received = JSON.parseArray(answer.getString("items"), PushMessage.class);
		if (received == null || received.isEmpty()) {
			return;
		}
		// The saved last id only grows: received ids 7 and 12 with a stored 10 give 12.
		int lastId = PushConfig.getLastPushId(context);
		for (PushMessage message : received) {
			lastId = Math.max(lastId, message.getId());
		}
		PushConfig.setLastPushId(context, lastId);

		List<PushMessage> messages = new ArrayList<PushMessage>(received);
		List<PushMessage> stored = PushDb.getContent();
		if (stored != null) {
			messages.addAll(stored);
		}
		// Newest first, so subList keeps the most recent messages and messages.get(0) is the
		// newest for the notification text.
		Collections.sort(messages, new Comparator<PushMessage>() {
			@Override
			public int compare(PushMessage pm1, PushMessage pm2) {
				return Long.compare(pm2.getPushTime(), pm1.getPushTime());
			}
		});
		PushDb.writeContent(messages.subList(0, Math.min(messages.size(), PushConfig.MAX_RECORD)));

		Intent open = new Intent(context, PushMsgActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_mp_song_playback)
				.setContentTitle(PushFusion.getApplicationName(context, context.getPackageName()))
				.setContentText(messages.get(0).getMessageText())
				.setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("push", 0, notification);
	}
}
