package com.elvator.common.gesture;

import android.view.MotionEvent;

/**
 * Called for one recognised touch action (see the codes in {@link TouchAction}).
 */
public interface TouchActionListener {
	/**
	 * @param event the event that completed the action; null for a long press fired while the
	 *            finger is still down, and for actions performed without a touch
	 */
	void onTouchActionPerformed(MotionEvent event, TouchAction action);
}
