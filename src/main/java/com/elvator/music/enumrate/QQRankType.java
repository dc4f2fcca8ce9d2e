/*
 * Enumerates two rank-list kinds, each with a Chinese display label.
 */
package com.elvator.music.enumrate;

public enum QQRankType {

	top("巅峰榜"),

	global("全球榜");

	private String description;

	private QQRankType(String description){
		this.description = description;
	}

	public final String getDescription() {
		return description;
	}

}
