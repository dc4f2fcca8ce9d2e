/*
 * A full-screen yes/no dialog for a prompt, where each of its two buttons reports the choice to
 * the listener set before show and then dismisses. Labels and spoken text depend on
 * Messages.isTouchMode(): in touch mode they name the on-screen buttons, and otherwise the OK and
 * back keys. A single tap reads out the prompt and both choices.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.Messages;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

public class ConfirmDialog extends FullScreenDialog {
    private final String mContent;

    public ConfirmDialog(Context context, String content) {
        super(context);
        mContent = content;
    }

    public static void open(Activity activity, String promptText, FullScreenDialog.onResultListener resultListener) {
        ConfirmDialog confirmDialog = new ConfirmDialog(activity, promptText);
        confirmDialog.setOnResultListener(resultListener);
        confirmDialog.show();
    }

    /**
     * Like the Activity overload, but it uses the fragment's activity and passes the fragment's
     * getPromptText() to setCancelText.
     */
    public static void open(CommonListFragment fragment, String promptText, FullScreenDialog.onResultListener resultListener) {
        ConfirmDialog confirmDialog = new ConfirmDialog(fragment.getActivity(), promptText);
        confirmDialog.setCancelText(fragment.getPromptText());
        confirmDialog.setOnResultListener(resultListener);
        confirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        // Set before optTextViewText runs.
        textSize = 18;
        optTextViewText();
        compatIceCream(R.id.RelativeLayout);

        TextView leftButton = (TextView) findViewById(R.id.btn_left);
        // Each button is looked up optionally; a layout without that id leaves that choice
        // unwired.
        if (leftButton != null) {
            leftButton.setText(optCancelText());
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is notified only when checkResultListener() passes, and dismiss
                    // runs either way, after the callback.
                    if (checkResultListener()) {
                        resultListener.onCancelClick();
                    }
                    dismiss();
                }
            });
        }
        TextView rightButton = (TextView) findViewById(R.id.btn_right);
        if (rightButton != null) {
            rightButton.setText(optOkText());
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkResultListener()) {
                        resultListener.onOkClick();
                    }
                    dismiss();
                }
            });
        }

    }

    @Override
    protected String onOkText() {
        return "确定";
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Fusion.syncTTS(optEnteringText());
        return false;
    }

    @Override
    public String optCancelText() {
        return Messages.isTouchMode() ? "取消" : "返回键取消";
    }

    @Override
    public String optEnteringText() {
        return optPromptText() + "," + optOkText() + "," + optCancelText();
    }

    @Override
    public String optOkText() {
        return Messages.isTouchMode() ? "确定" : "OK键确定";
    }

    @Override
    public String optPromptText() {
        return mContent;
    }
}
