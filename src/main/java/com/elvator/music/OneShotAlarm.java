/*
 * Receiver that pauses playback when an intent of type Music_AutoSleep arrives. It does nothing
 * for other types or when MusicManager has no controller.
 */
package com.elvator.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvator.common.AppUtils;

public class OneShotAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null)
			return;
			
		if (intent.getType().equals("Music_AutoSleep")) {
			AppUtils.log("Util_","Music auto pause.........");

			if(MusicManager.getInstance().getController() != null) {
				MusicManager.getInstance().getController().pauseIfPlaying();
			}
		}
	}
}
