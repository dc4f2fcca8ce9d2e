package com.elvator.common.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Recognises the touch actions of {@link TouchAction} on a view and calls the listener registered
 * for each code. It takes over the view's touch events (it is the view's OnTouchListener).
 * <p>
 * A touch that moves less than the touch slop is a tap, or a long press when held for the long
 * press time. A moving touch that ends within {@link #FLING_MAX_TIME} ms is a fling in its main
 * direction (two fingers: -9 left / -8 right); after that time it is a drag, reported by move
 * events (25 one finger, 26 two fingers) and ended by 27.
 */
public class GestureHelper implements View.OnTouchListener {
	static final long FLING_MAX_TIME = 300;

	private final SparseArray<TouchActionListener> listeners = new SparseArray<TouchActionListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int touchSlop;
	private final int minFlingDistance;
	private final long longPressTime = ViewConfiguration.getLongPressTimeout();
	private boolean enabled = true;

	private boolean tracking;
	private boolean moved;
	private boolean dragging;
	private boolean longPressed;
	private int maxPointers;
	private long downTime;
	private float downX, downY, lastX;

	private final Runnable longPressCheck = new Runnable() {
		@Override
		public void run() {
			if (tracking && !moved && maxPointers == 1) {
				longPressed = true;
				fire(TouchAction.LONG_PRESS, null, 0);
			}
		}
	};

	public GestureHelper(Context context, View view) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		minFlingDistance = (int) (50 * context.getResources().getDisplayMetrics().density);
		if (view != null) {
			view.setOnTouchListener(this);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void registerListener(int code, TouchActionListener listener) {
		listeners.put(code, listener);
	}

	/**
	 * Calls the listener of code as if the action had been made (the event is null).
	 *
	 * @return whether a listener was registered for code
	 */
	public boolean performTouchAction(int code) {
		return fire(code, null, 0);
	}

	boolean fire(int code, MotionEvent event, float distance) {
		TouchActionListener l = listeners.get(code);
		if (l == null) {
			return false;
		}
		l.onTouchActionPerformed(event, new TouchAction(code, distance));
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!enabled) {
			return false;
		}
		onTouchEvent(event);
		return true;
	}

	public void onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = true;
			moved = dragging = longPressed = false;
			maxPointers = 1;
			downTime = event.getEventTime();
			downX = lastX = event.getX();
			downY = event.getY();
			handler.removeCallbacks(longPressCheck);
			handler.postDelayed(longPressCheck, longPressTime);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			maxPointers = Math.max(maxPointers, event.getPointerCount());
			handler.removeCallbacks(longPressCheck);
			break;
		case MotionEvent.ACTION_MOVE: {
			if (!tracking || longPressed) {
				break;
			}
			float x = event.getX();
			if (!moved && (Math.abs(x - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
				moved = true;
				handler.removeCallbacks(longPressCheck);
			}
			if (moved && event.getEventTime() - downTime > FLING_MAX_TIME) {
				dragging = true;
			}
			if (dragging) {
				fire(maxPointers > 1 ? TouchAction.TWO_FINGER_MOVE : TouchAction.MOVE, event, x - lastX);
				lastX = x;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			handler.removeCallbacks(longPressCheck);
			if (!tracking) {
				break;
			}
			tracking = false;
			if (longPressed) {
				break;
			}
			if (dragging) {
				fire(TouchAction.MOVE_END, event, 0);
			} else if (moved) {
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (Math.abs(dx) >= Math.abs(dy)) {
					if (Math.abs(dx) >= minFlingDistance) {
						int code;
						if (maxPointers > 1) {
							code = dx < 0 ? TouchAction.TWO_FINGER_FLING_LEFT : TouchAction.TWO_FINGER_FLING_RIGHT;
						} else {
							code = dx < 0 ? TouchAction.FLING_LEFT : TouchAction.FLING_RIGHT;
						}
						fire(code, event, dx);
					}
				} else if (Math.abs(dy) >= minFlingDistance) {
					fire(dy < 0 ? TouchAction.FLING_UP : TouchAction.FLING_DOWN, event, dy);
				}
			} else if (maxPointers == 1) {
				// Held long enough but the delayed check has not run (events replayed faster
				// than the clock): still a long press.
				if (event.getEventTime() - downTime >= longPressTime) {
					fire(TouchAction.LONG_PRESS, event, 0);
				} else {
					fire(TouchAction.SINGLE_TAP, event, 0);
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPressCheck);
			if (tracking && dragging) {
				fire(TouchAction.MOVE_END, event, 0);
			}
			tracking = false;
			break;
		default:
			break;
		}
	}
}
