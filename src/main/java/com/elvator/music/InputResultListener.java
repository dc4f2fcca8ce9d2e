/*
 * Passes the dialog's trimmed text to the input handler when the dialog closes with the left key;
 * any other key, or a null handler, drops the input.
 */
package com.elvator.music;

import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputDialog.IInputHandler;

/**
 * 对话框结果的监听器
 * 
 */
final class InputResultListener implements FullScreenDialog.onResultListener {
	final IInputHandler handler;
	final InputDialog dialog;
	
	InputResultListener(IInputHandler handler, InputDialog dialog) {
		this.handler = handler;
		this.dialog = dialog;
	}
	
	@Override
	public final void onResult(boolean isLeftKey) {
		if (isLeftKey) {
			if (this.handler != null) {
				this.handler.onInput(this.dialog.getInput().trim());
			}
		}
	}
}
