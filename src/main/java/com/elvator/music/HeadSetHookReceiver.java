/*
 * Receiver that acts only on media-button broadcasts and only on the key release, so each physical
 * press yields at most one command.
 */
package com.elvator.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Turns media-button key events into commands, broadcast as "com.elvator.music.REMOTE_KEY" with
 * the command in "CMD_PARMA".
 */
public class HeadSetHookReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("HeadSetHookReceiver", "onReceive: action = " + intent.getAction());

		String cmd = null;
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) 
				return;

			int keycode = event.getKeyCode();
			int action = event.getAction();

			// Key-down events are dropped so a press and its release do not send the command
			// twice.
			if (action != KeyEvent.ACTION_UP)
				return;
			
			switch (keycode) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				cmd = "CMD_NEXT";
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				cmd = "CMD_PREV";
				break;
			// Play/pause, the headset hook, play and pause all collapse into the same toggle
			// command.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				cmd = "CMD_PALY_PAUSE";
				break; 
			default:
				break;
			}

			// Keys outside the listed cases leave cmd null and send nothing.
			if (cmd != null) {
				Intent remoteKeyIntent = new Intent("com.elvator.music.REMOTE_KEY");
				remoteKeyIntent.putExtra("CMD_PARMA", cmd);
				context.sendBroadcast(remoteKeyIntent);
			}
		}
	}
}
