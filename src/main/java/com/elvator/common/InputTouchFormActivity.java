package com.elvator.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.gesture.GestureHelper;
import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;

/**
 * An input screen: the right fling (or the editor's done/enter action) confirms the input through
 * {@link #savePlaylist()}, the left fling goes back, a tap speaks mEnterString again, a long press
 * speaks the help.
 */
public abstract class InputTouchFormActivity extends TouchFormActivity {
	/**
	 * Spoken on a tap: what to enter.
	 */
	protected String mEnterString;

	/**
	 * Confirms the input.
	 */
	protected abstract void savePlaylist();

	/**
	 * Speaks the text typed into editText and confirms on its done/enter action.
	 */
	protected void addEditTextListener(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count > 0) {
					Speaker.getInstance().speakNow(s.subSequence(start, start + count).toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
						&& event != null && event.getAction() == KeyEvent.ACTION_UP) {
					savePlaylist();
				}
				return true;
			}
		});
	}

	/**
	 * Adds the gestures to the screen's content view.
	 */
	protected void addTouchListener() {
		GestureHelper helper = new GestureHelper(this, findViewById(android.R.id.content));
		helper.registerListener(TouchAction.FLING_RIGHT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				savePlaylist();
			}
		});
		helper.registerListener(TouchAction.FLING_LEFT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				onBackPressed();
			}
		});
		helper.registerListener(TouchAction.SINGLE_TAP, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				if (mEnterString != null) {
					Speaker.getInstance().speakNow(mEnterString);
				}
			}
		});
		helper.registerListener(TouchAction.LONG_PRESS, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				speakContextHelp();
			}
		});
	}
}
