/*
 * Holds a key string and a value string that other classes in the package read directly.
 */
package com.elvator.music;

public final class StringPair {
	String key;
	String value;
	
	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
