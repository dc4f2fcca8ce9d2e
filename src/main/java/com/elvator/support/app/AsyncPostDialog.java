package com.elvator.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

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

    protected int requestTimeOut = 10000;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    IAsyncPostTask task;
    private AsyncTask<String, Integer, Integer> webTask;

    public AsyncPostDialog(Activity activity, String title, String content) {
        super(activity, title, content);
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public void request(String destUrl, IAsyncPostTask task) {
        this.task = task;
        start(new AsyncPostDialog$WebRequestTask(this, HttpRequest.post(destUrl)), destUrl);
    }

    /** Runs the worker on its own thread, shows the dialog and speaks what it is doing. */
    void start(AsyncTask<String, Integer, Integer> worker, String url) {
        webTask = worker;
        if (Build.VERSION.SDK_INT >= 14) {
            worker.executeOnExecutor(Executors.newCachedThreadPool(), url);
        } else {
            worker.execute(url);
        }
        show();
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
        return request.code();
    }

    void printHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Log.d("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
        }
    }

    /** The spoken reason for a result code that is not 200. */
    public String getPostError(int code) {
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
}
