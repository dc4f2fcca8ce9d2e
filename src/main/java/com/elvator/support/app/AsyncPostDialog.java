/*
 * Posts a set of form fields to a URL on a worker thread while a progress dialog is shown, then
 * reports the outcome on the UI thread. request stores the caller's task and hands a
 * WebRequestTask to start, which runs it, shows the dialog and speaks the dialog's content. The
 * worker turns the exchange into one result code: the task's own code for a 200 reply, the HTTP
 * status otherwise, or an app code from 1000 up for a missing body or a thrown exception.
 * onPostExecute passes that code to onSuccess or onFail and, when they return false, speaks and
 * shows a default message built from getPostError.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.elvator.common.Messages;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Posts a form to a URL behind the progress dialog and hands the reply body to the task.
 * setHeader values go out as form fields.
 */
public class AsyncPostDialog extends AsyncTaskDialog {

    public interface IAsyncPostTask {
        /** Parses the reply body; 200 means success. */
        int handleResponse(String body);

        boolean onSuccess();

        boolean onFail();
    }

    /**
     * Milliseconds, used as both the connect and the read timeout of the post.
     */
    protected int requestTimeOut = 10000;
    /**
     * Insertion order is kept, so fields go out in setHeader order; setting a key again replaces
     * its value but keeps its first position.
     */
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Read on the worker thread (handleResponse) and later on the UI thread, so it is set before
     * the worker starts.
     */
    IAsyncPostTask task;
    /**
     * Kept so onCancel can cancel the worker that start launched.
     */
    private AsyncTask<String, Integer, Integer> webTask;

    public AsyncPostDialog(Activity activity, String title, String content) {
        super(activity, title, content);
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public void request(String destUrl, IAsyncPostTask task) {
        this.task = task;
        start(new WebRequestTask(this, HttpRequest.post(destUrl)), destUrl);
    }

    /** Runs the worker on its own thread, shows the dialog and speaks what it is doing. */
    void start(AsyncTask<String, Integer, Integer> worker, String url) {
        // Stored before the worker runs, so a cancel from the dialog always reaches the current
        // worker.
        webTask = worker;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A fresh cached pool gives this worker its own thread instead of queueing behind
            // other AsyncTasks on the shared serial executor.
            worker.executeOnExecutor(Executors.newCachedThreadPool(), url);
        } else {
            worker.execute(url);
        }
        show();
        // With null content nothing is spoken.
        if (content != null) {
            Fusion.syncTTS("正在" + content);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancelled worker reports nothing afterwards.
        if (webTask != null) {
            webTask.cancel(true);
        }
    }

    /** Sends the request and returns the HTTP status. */
    int doRequst(HttpRequest request) {
        Log.d("[网络]请求URL  " + request.url());
        // code() makes HttpRequest finish sending the request and read the status; a network
        // failure surfaces as an exception caught by the worker.
        return request.code();
    }

    void printHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Log.d("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
        }
    }

    /** The spoken reason for a result code that is not 200. */
    public String getPostError(int code) {
        // Codes from 1000 up are the workers' own codes; anything else is an HTTP status, for
        // example 503 gives "服务器错误503".
        switch (code) {
            case 1000:
                return "返回数据无法解析";
            case 1001:
                return "网络连接异常";
            case 1002:
                return "服务器没有返回数据";
            case 1004:
                return "已取消";
            default:
                return "服务器错误" + code;
        }
    }

    private static class WebRequestTask extends AsyncTask<String, Integer, Integer> {
        final AsyncPostDialog dialog;
        private final HttpRequest request;

        WebRequestTask(AsyncPostDialog dialog, HttpRequest request) {
            this.dialog = dialog;
            this.request = request;
        }

        @Override
        protected Integer doInBackground(String... paras) {
            Integer result;
            try {
                // Timeouts are set before form(), which starts writing the body and so opens the
                // connection.
                request.connectTimeout(dialog.requestTimeOut).readTimeout(dialog.requestTimeOut);
                request.form(dialog.headers);
                int rsp = dialog.doRequst(request);
                if (rsp == HttpURLConnection.HTTP_OK) {
                    String response = request.body();
                    if (response == null) {
                        result = 1002;
                    } else {
                        // handleResponse runs on the worker thread; its return value decides
                        // success, so a 200 reply with an unparseable body can still end in
                        // onFail.
                        result = dialog.task.handleResponse(response);
                    }
                } else {
                    result = rsp;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including one thrown by handleResponse, is reported as 1001.
                result = 1001;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer code) {
            // When the user cancelled, neither dismissal nor any callback or message follows.
            if (!dialog.userCanceled) {
                dialog.safeDismiss();
                if (dialog.task != null) {
                    if (code == 200) {
                        if (!dialog.task.onSuccess()) {
                            String msg = dialog.content + "成功";
                            Fusion.syncForceTTS(msg);
                            Messages.show(dialog.mActivity, msg);
                        }
                    } else {
                        if (!dialog.task.onFail()) {
                            // For example, content "提交" and code 1001 give "提交失败 :网络连接异常".
                            String msg = dialog.content + "失败 :" + dialog.getPostError(code);
                            Fusion.syncForceTTS(msg);
                            Messages.show(dialog.mActivity, msg);
                        }
                    }
                }
            }

        }

    }
}
