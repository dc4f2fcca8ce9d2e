/*
 * Holds one static instance slot that reset sets back to null.
 */
package com.elvator.music;

public final class InstanceHolder {
	private static InstanceHolder instance;
	/**
	 * 释放
	 */
	public static void reset() {
		instance = null;
	}
}
