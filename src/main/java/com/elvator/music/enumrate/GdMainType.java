/*
 * Defines five top-level tag categories, each with a fixed Chinese display label; every GdPartType
 * constant points at one of them.
 */
package com.elvator.music.enumrate;

public enum GdMainType {

	STYLE("风格"),

	EMOTION("情感"),

	SCENE("场景"),

	LANGUAGES("语种"),

	OTHER("其他");
	private String description;

	private GdMainType(String description){
		this.description = description;
	}



	public final String getDescription() {
		return description;
	}

}
