/*
 * Rejects input longer than 100 characters and returns null for anything else, including null or
 * empty input.
 */
package com.elvator.music;

import com.elvator.support.app.Validator;

/*
 * 最大长度100校验
 */
final class MaxLength100Validator implements Validator {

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
		if (input != null) {
			if (input.length() > 100)
				return "最多输入100个字符";
		}

		return null;
	}
}
