/*
 * Asks a yes/no question, for example for AppNameAnnouncer, which starts it for a result. The OK
 * button, a right fling and the center or enter key all call confirm, which finishes with
 * RESULT_OK. The cancel button and a left fling call cancelPrompt, which finishes with
 * RESULT_CANCELED. The prompt is read once in onCreate, shown above the two buttons, spoken on
 * opening and on each tap, and put at the front of the help text.
 */
package com.elvator.common;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvator.common.gesture.GestureHelper;
import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;

/**
 * Yes/no prompt. Shows and speaks the extra "PromptString"; confirming (right fling, enter/center
 * key, the OK button) finishes with RESULT_OK, cancelling (left fling, back, the cancel button)
 * with RESULT_CANCELED. A tap speaks the prompt again.
 */
public class DialogActivity extends TouchFormActivity {
	/**
	 * Set once in onCreate from getPromptString and reused by the display, the help text and the
	 * tap listener.
	 */
	private String prompt;

	/**
	 * The question asked; a subclass may build it from other extras.
	 */
	protected String getPromptString() {
		// Null when the extra is missing.
		return getIntent().getStringExtra("PromptString");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prompt = getPromptString();
		// The help is the prompt followed by "slide right to confirm, slide left to cancel".
		mContextHelpString = prompt + "，右滑确定，左滑取消";

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		TextView text = new TextView(this);
		text.setText(prompt);
		text.setTextSize(22);
		root.addView(text);
		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		root.addView(ok);
		Button cancel = new Button(this);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelPrompt();
			}
		});
		root.addView(cancel);
		setContentView(root);

		// Gestures are taken on the whole layout, not on the text alone.
		GestureHelper helper = new GestureHelper(this, root);
		helper.registerListener(TouchAction.FLING_RIGHT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				confirm();
			}
		});
		helper.registerListener(TouchAction.FLING_LEFT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				cancelPrompt();
			}
		});
		helper.registerListener(TouchAction.SINGLE_TAP, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				Speaker.getInstance().speakNow(prompt);
			}
		});
		helper.registerListener(TouchAction.LONG_PRESS, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				speakContextHelp();
			}
		});

		Speaker.getInstance().speak(prompt);
	}

	public void confirm() {
		// The result is set before finish so the opener receives it in onActivityResult.
		// AppNameAnnouncer's caller records the confirmation only on RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	public void cancelPrompt() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Center and enter confirm when the key is released. Every other key, back included, goes
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			confirm();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
