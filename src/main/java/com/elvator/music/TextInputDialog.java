/*
 * Text input dialog created only through show, which configures a plain-text InputDialog for a
 * list fragment. The trimmed result reaches the caller's handler through InputResultListener. The
 * two shared validators let callers pick the 16-character name rule or the 100-character limit.
 */
package com.elvator.music;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;

import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputDialog.IInputHandler;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListFragment;

/**
 * 输入对话框
 */
public final class TextInputDialog extends InputDialog {
	
	public static Validator lengthValidator = new LengthValidator();
	public static Validator maxLength100Validator = new MaxLength100Validator();

	/**
	 * 构造
	 *
	 * @param activity
	 * @param prompt
	 */
	private TextInputDialog(Context activity, String prompt) {
		super(activity, prompt);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * 展示输入框
	 *
	 * @param fragment
	 * @param prompt
	 * @param input
	 * @param validator
	 * @param handler
	 */
	public static void show(CommonListFragment fragment, String prompt, String input, Validator validator,
			IInputHandler handler) {
		final InputDialog dialog = new TextInputDialog(fragment.getActivity(), prompt);
		// The cancel button reuses the fragment's prompt text.
		dialog.setCancelText(fragment.getPromptText());
		dialog.setInput(input);
		dialog.setHintDefault(false);
		dialog.setValidator(validator);
		dialog.setInputType(InputType.TYPE_CLASS_TEXT);
		dialog.setInputNumberFirst(false);
		dialog.setInputNotSpeakKeyValue(0);
		// The listener keeps a reference to the dialog so it can read the input when the left key
		// closes it.
		dialog.setOnResultListener(new InputResultListener(handler, dialog));
		dialog.show();
	}
}
