/*
 * Name check: input over 16 characters fails first, then input left empty after removing ASCII and
 * full-width spaces is rejected through Fusion.isEmpty; null means valid.
 */
package com.elvator.music;

import com.elvator.support.Fusion;
import com.elvator.support.app.Validator;

final class LengthValidator implements Validator {
	@Override
	public final String getLimitString() {
		return "";
	}

	@Override
	public final int getMaxLength() {
		return -1;
	}

	@Override
	public final boolean isMultiLine() {
		return false;
	}

	@Override
	public final String isValid(String input) {
		if(input != null && input.length() > 16) {
			return "最多输入16个字符";
		}
		if (Fusion.isEmpty(input.replaceAll(" ", "").replaceAll("\u3000", ""))) {
			return "输入内容不能为空";
		}
		return null;
	}
}
