package com.elvator.common;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Base of the gesture screens. mContextHelpString is the screen's help text, spoken on request
 * (the menu key, and the long-press gesture where a subclass registers it).
 */
public class TouchFormActivity extends Activity {
	protected String mContextHelpString;

	protected void speakContextHelp() {
		if (mContextHelpString != null) {
			Speaker.getInstance().speakNow(mContextHelpString);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			speakContextHelp();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
