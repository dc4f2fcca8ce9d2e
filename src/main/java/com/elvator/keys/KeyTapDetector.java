package com.elvator.keys;

import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * Turns a key down/up pair into a tap: the same key released within {@link #TAP_MAX_TIME} ms of
 * being pressed, and not turned into a long press. The first key-down starts tracking, so the
 * activity also gets onKeyLongPress for a held key.
 */
public class KeyTapDetector {
	static final long TAP_MAX_TIME = 1000;

	private KeyTapListener listener;
	private int downKeyCode = KeyEvent.KEYCODE_UNKNOWN;
	private long downTime;
	private boolean held;

	public KeyTapDetector() {
	}

	public void setListener(KeyTapListener listener) {
		this.listener = listener;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event == null || event.getRepeatCount() == 0) {
			downKeyCode = keyCode;
			downTime = SystemClock.uptimeMillis();
			held = false;
			if (event != null) {
				event.startTracking();
			}
		} else if (keyCode == downKeyCode && event.isLongPress()) {
			held = true;
		}
		return true;
	}

	/**
	 * @return whether this release completed a tap that the listener handled
	 */
	public boolean onKeyUp(int keyCode) {
		boolean tap = keyCode == downKeyCode && !held
				&& SystemClock.uptimeMillis() - downTime < TAP_MAX_TIME;
		downKeyCode = KeyEvent.KEYCODE_UNKNOWN;
		return tap && listener != null && listener.onKeyTap(keyCode);
	}
}
