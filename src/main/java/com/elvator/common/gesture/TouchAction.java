package com.elvator.common.gesture;

/**
 * A recognised touch action: its code and, for moves and flings, a signed distance in pixels.
 */
public class TouchAction {
	/** 单指上滑 */
	public static final int FLING_UP = 1;
	/** 单指下滑 */
	public static final int FLING_DOWN = 2;
	/** 单指左滑（返回） */
	public static final int FLING_LEFT = 3;
	/** 单指右滑 */
	public static final int FLING_RIGHT = 4;
	/** 单击 */
	public static final int SINGLE_TAP = 20;
	/** 长按 */
	public static final int LONG_PRESS = 23;
	/** 单指拖动，拖动中反复触发，距离为与上次触发之间的水平位移 */
	public static final int MOVE = 25;
	/** 双指拖动，同上 */
	public static final int TWO_FINGER_MOVE = 26;
	/** 拖动结束 */
	public static final int MOVE_END = 27;
	/** 双指右滑 */
	public static final int TWO_FINGER_FLING_RIGHT = -8;
	/** 双指左滑 */
	public static final int TWO_FINGER_FLING_LEFT = -9;

	private final int code;
	private final float distance;

	public TouchAction(int code, float distance) {
		this.code = code;
		this.distance = distance;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Moves (25, 26): horizontal distance since the previous move event of the same drag, negative
	 * to the left. Flings: the distance along the fling's direction from the first touch. 0 for the
	 * other actions.
	 */
	public float getDistance() {
		return distance;
	}
}
