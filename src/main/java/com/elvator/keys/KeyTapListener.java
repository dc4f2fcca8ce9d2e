package com.elvator.keys;

/**
 * Receives short presses (taps) of keys from a {@link KeyTapDetector}.
 */
public interface KeyTapListener {
	/**
	 * @return whether the tap was handled
	 */
	boolean onKeyTap(int keyCode);
}
