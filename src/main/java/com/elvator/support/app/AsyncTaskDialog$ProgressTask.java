package com.elvator.support.app;

import android.os.AsyncTask;

import com.elvator.common.Messages;
import com.elvator.support.Fusion;

public class AsyncTaskDialog$ProgressTask extends AsyncTask<String, Integer, Integer> {
    final AsyncTaskDialog dialog;

    public AsyncTaskDialog$ProgressTask(AsyncTaskDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected Integer doInBackground(String... uri) {
        Integer result;
        if (dialog.task != null) {
            result = dialog.task.doInBackground(dialog);
        } else {
            // -1 when no task is set. onPostExecute reports nothing in that case because task is
            // null.
            result = -1;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Integer percent = values[0];
        // A null first value is ignored and leaves the last percent shown.
        if (percent != null) dialog.setPercent(percent);
    }

    @Override
    protected void onPostExecute(Integer code) {
        // Nothing is reported after a user cancel, since onCancel has already called
        // task.onCanceled.
        if (!dialog.userCanceled) {
            if (dialog.task != null) {
                if (code == 200) {
                    if (!dialog.task.onSuccess()) {
                        String msg = dialog.content + "成功";
                        Fusion.syncForceTTS(msg);
                        Messages.show(dialog.mActivity, msg);
                    }
                } else {
                    if (!dialog.task.onFail(code)) {
                        String msg = dialog.content + "失败";
                        Fusion.syncForceTTS(msg);
                        Messages.show(dialog.mActivity, msg);
                    }
                }
            }
            // Dismisses after the callbacks, unlike the web tasks which dismiss first.
            dialog.safeDismiss();
        }
    }
}
