/*
 * Shows one text passed in the intent in a TextView inside a ScrollView and speaks it once when
 * the screen opens. Gestures are caught on the scroll view: a tap repeats the text, up and down
 * flings page through it, a left fling leaves and a long press speaks the help. The content string
 * is captured once in onCreate and shared by the display, the tap listener and the opening speech.
 */
package com.elvator.common;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvator.common.gesture.GestureHelper;
import com.elvator.common.gesture.TouchAction;
import com.elvator.common.gesture.TouchActionListener;

/**
 * Shows and speaks the text of the extra "ContentDetail" (text size in sp from the extra
 * "TextSize"). A tap speaks it again, up/down flings scroll a page, the left fling closes.
 */
public class ContentDetailView extends TouchFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String content = getIntent().getStringExtra("ContentDetail");
		final ScrollView scroll = new ScrollView(this);
		TextView text = new TextView(this);
		text.setText(content);
		if (getIntent().hasExtra("TextSize")) {
			// Because hasExtra was checked first, the default 20 applies only when the extra holds
			// a non-int value. The size is in sp.
			text.setTextSize(getIntent().getIntExtra("TextSize", 20));
		}
		scroll.addView(text);
		setContentView(scroll);
		// Help for this screen: tap to hear again, slide up or down to turn pages, slide left to
		// go back.
		mContextHelpString = "单击重听，上下滑动翻页，左滑返回";

		// Gestures are detected on the scroll view, which fills the whole screen.
		GestureHelper helper = new GestureHelper(this, scroll);
		helper.registerListener(TouchAction.SINGLE_TAP, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				Speaker.getInstance().speakNow(content);
			}
		});
		helper.registerListener(TouchAction.FLING_UP, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				// An upward fling scrolls toward the end, so the page below comes into view, as
				// with dragging the text up.
				scroll.pageScroll(View.FOCUS_DOWN);
			}
		});
		helper.registerListener(TouchAction.FLING_DOWN, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				scroll.pageScroll(View.FOCUS_UP);
			}
		});
		helper.registerListener(TouchAction.FLING_LEFT, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				// Leaving goes through onBackPressed, so the activity's normal back handling runs.
				onBackPressed();
			}
		});
		helper.registerListener(TouchAction.LONG_PRESS, new TouchActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, TouchAction action) {
				speakContextHelp();
			}
		});

		// A missing extra leaves an empty screen and no opening speech.
		if (content != null) {
			Speaker.getInstance().speak(content);
		}
	}
}
