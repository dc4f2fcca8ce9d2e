/*
 * Handles system broadcasts for MusicPlayService. It pauses playback when a call is dialled or
 * rings and resumes it when the phone returns to idle. It also ends playback through the listener
 * when media is ejected, and turns the shake listener off and on with the screen. The service's
 * pausedForCall flag connects the pause and resume branches.
 */
package com.elvator.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

final class PhoneStateReceiver extends BroadcastReceiver {
	final MusicPlayService service;

	private PhoneStateReceiver(MusicPlayService service) {
		this.service = service;
	}

	/**
	 * The byte argument is ignored and only gives callers a way to reach the private constructor.
	 */
	PhoneStateReceiver(MusicPlayService service, byte unused) {
		this(service);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The extras are read only in the phone-state branch.
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		if (action == null) {
			return;
		}

		if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
			if (service.currentPlayer != null && service.currentPlayer.isPlaying()) {
				// The IDLE branch resumes only while pausedForCall is set, and then clears it.
				service.pausedForCall = true;
				service.pauseIfPlaying();
			}
		} else if (action.equals("android.intent.action.PHONE_STATE")) {
			// Only RINGING and IDLE are handled. An answered call therefore keeps playback paused
			// until the phone returns to IDLE.
			String currentStatus = bundle.getString(TelephonyManager.EXTRA_STATE);
			if (currentStatus != null) {
				if (currentStatus.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					// 来电铃响状态
					if (service.currentPlayer != null && service.currentPlayer.isPlaying()) {
						service.pausedForCall = true;
						service.pauseIfPlaying();
					}
				} else if (currentStatus
						.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					// 通话结束挂机状态
					if (service.pausedForCall) {
						service.resumeIfPaused();
						service.pausedForCall = false;
					}
				}
			}
		} else if (action.equals("android.intent.action.MEDIA_EJECT")) {
			if (MusicManager.getInstance().getListener() != null) {
				// A media eject ends playback through the installed listener, if there is one.
				MusicManager.getInstance().getListener().onEnd();
			}
		} else if (action.equals("android.intent.action.SCREEN_OFF")) {
			// The shake listener is off while the screen is off and is registered again when it
			// turns on.
			service.unregisterShakeListener();
		} else if (action.equals("android.intent.action.SCREEN_ON")) {
			service.registerShakeListener();
		}
	}
}
