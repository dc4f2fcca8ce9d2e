package com.elvator.support.app;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvator.common.Speaker;
import com.elvator.support.R;

/**
 * Full-screen dialog driven by gestures and keys: a right fling or the OK key confirms, a left
 * fling or the back key cancels, vertical flings go to onScrollUp/onScrollDown. On show it speaks
 * optEnteringText().
 */
public class FullScreenDialog extends android.app.Dialog implements ViewSwitcher.ViewFactory,
        GestureDetector.OnGestureListener {

    /**
     * Result of the dialog. Confirm gives onResult(true), cancel onResult(false); callers that
     * want the two buttons separately override onOkClick/onCancelClick.
     */
    public interface onResultListener {
        void onResult(boolean confirmed);

        default void onOkClick() {
            onResult(true);
        }

        default void onCancelClick() {
            onResult(false);
        }
    }

    protected onResultListener resultListener;
    protected int textSize = 24;
    private String cancelText;
    private final GestureDetector gestureDetector;

    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        gestureDetector = new GestureDetector(context, this);
    }

    public void setOnResultListener(onResultListener listener) {
        resultListener = listener;
    }

    public boolean checkResultListener() {
        return resultListener != null;
    }

    public void setCancelText(String text) {
        cancelText = text;
    }

    /** Fills the prompt view of the layout, if it has one, with the prompt text. */
    protected void optTextViewText() {
        View view = findViewById(R.id.prompt_text);
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(textSize);
            ((TextView) view).setText(optPromptText());
        }
    }

    /** From Ice Cream Sandwich on, dims the system bar over the dialog's root view. */
    protected void compatIceCream(int viewId) {
        View view = findViewById(viewId);
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public View makeView() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(textSize);
        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Speaker.getInstance().speak(optEnteringText());
    }

    /** Confirms: tells the listener, then closes. */
    protected void onOk() {
        if (checkResultListener()) {
            resultListener.onOkClick();
        }
        dismiss();
    }

    /** Cancels: tells the listener, then closes. */
    protected void onCancel() {
        if (checkResultListener()) {
            resultListener.onCancelClick();
        }
        dismiss();
    }

    protected String onOkText() {
        return "确认";
    }

    public String optPromptText() {
        return "";
    }

    public String optOkText() {
        return "右划" + onOkText();
    }

    public String optCancelText() {
        return cancelText == null ? "左划取消" : "左划返回" + cancelText;
    }

    public String optEnteringText() {
        return optPromptText() + "," + optOkText() + "," + optCancelText();
    }

    public void onScrollUp(int x) {
    }

    public void onScrollDown(int x) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector.onTouchEvent(ev)) {
            // The views below see the gesture end as a cancel, so no button click follows a fling.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            onOk();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                onOk();
            } else {
                onCancel();
            }
        } else if (dy < 0) {
            onScrollUp((int) e1.getX());
        } else {
            onScrollDown((int) e1.getX());
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Speaker.getInstance().speak(optEnteringText());
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }
}
