/*
 * Shows a cancelable progress dialog while an IAsyncTask runs on a worker thread, then reports the
 * outcome by speech and an on-screen message. open builds a ProgressTask, starts it, shows the
 * dialog and speaks the content. The task's doInBackground receives this dialog, so it can call
 * setContent and setPercent, which post uiTask to refresh the message. Cancelling sets
 * userCanceled, cancels the ProgressTask and notifies the task, and onPostExecute skips all
 * reporting and dismissal once that flag is set. A result of 200 counts as success and any other
 * code as failure.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.Messages;
import com.elvator.common.Speaker;
import com.elvator.support.Fusion;
import com.elvator.support.net.IRC;

import java.util.concurrent.Executors;

public class AsyncTaskDialog extends ProgressDialog implements DialogInterface.OnCancelListener, IRC {
    /**
     * Used by safeDismiss for runOnUiThread and as the context for the result message.
     */
    final Activity mActivity;
    IAsyncTask task;
    protected String content;
    /**
     * Progress in percent; at 0 or below, the message and speech show the content alone.
     */
    int percent = 0;
    /**
     * Set only in onCancel and read in onPostExecute, so a cancelled run never reports a result.
     */
    boolean userCanceled = false;
    /**
     * Created without a Looper, so it posts to the thread that built the dialog; this lets
     * setContent and setPercent update the message from the worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Rebuilds the message from content and percent; for example, percent 40 adds a second line
     * ending in "40%".
     */
    private Runnable uiTask = new Runnable() {
        @Override
        public void run() {
            if (percent > 0) {
                setMessage(content + "\n进度:" + percent + "%");
            } else {
                setMessage(content);
            }
        }
    };
    private ProgressTask progressTask;

    public AsyncTaskDialog(Activity activity, String title, String content) {
        super(activity);
        mActivity = activity;
        this.content = content;
        setTitle(title);
        setMessage(content);
        // Touches outside the dialog are ignored, but the back key still cancels it and reaches
        // onCancel.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnCancelListener(this);
    }

    public static void open(Activity activity, String title, String content, IAsyncTask task) {
        new AsyncTaskDialog(activity, title, content).open("", task);
    }

    /**
     * Speaks the content prefixed with 正在, adding the percent when it is above 0; a null content
     * speaks nothing.
     */
    private void speakContent() {
        if (content != null) {
            if (percent > 0) {
                String text = "正在" + content + ",进度:" + percent + "%";
                Speaker.getInstance().speak(text);
            } else {
                Speaker.getInstance().speak("正在" + content);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        speakContent();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) interrupts the worker, and AsyncTask then runs onCancelled instead of
        // onPostExecute; the flag also covers a run whose result was already on its way to
        // onPostExecute.
        userCanceled = true;
        if (progressTask != null && !progressTask.isCancelled()) {
            progressTask.cancel(true);
        }
        if (task != null) {
            task.onCanceled();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        speakContent();
        return super.onKeyUp(keyCode, event);
    }


    public void open(String url, IAsyncTask task) {
        // task is assigned before execution because doInBackground reads dialog.task on the
        // worker. On API 14 and later, a new cached pool lets several dialogs run in parallel
        // instead of queueing on AsyncTask's default serial executor.
        progressTask = new ProgressTask(this);
        this.task = task;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressTask.executeOnExecutor(Executors.newCachedThreadPool(), url);
        } else {
            progressTask.execute(url);
        }
        show();
        Fusion.syncTTS("正在" + content);
    }

    public void safeDismiss() {
        // Dismissal is moved to the UI thread so this can be called from any thread, and any
        // exception thrown by dismiss is caught and ignored.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    dismiss();
                } catch (Exception ex) {

                }
            }
        });
    }

    public void setContent(String content) {
        this.content = content;
        handler.post(uiTask);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        handler.post(uiTask);
    }

    /**
     * Static, so it holds the dialog only through the explicit field.
     */
    private static class ProgressTask extends AsyncTask<String, Integer, Integer> {
        final AsyncTaskDialog dialog;

        ProgressTask(AsyncTaskDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected Integer doInBackground(String... uri) {
            Integer result;
            if (dialog.task != null) {
                result = dialog.task.doInBackground(dialog);
            } else {
                result = -1;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is used, and a null value is ignored.
            Integer percent = values[0];
            if (percent != null) dialog.setPercent(percent);
        }

        @Override
        protected void onPostExecute(Integer code) {
            // onSuccess and onFail return true when the task has reported the outcome itself;
            // otherwise content plus 成功 or 失败 is spoken and shown. Each outcome that was not
            // cancelled ends in dismissal.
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
                dialog.safeDismiss();
            }
        }
    }
}
