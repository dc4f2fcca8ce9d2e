/*
 * Uploads one file as multipart form data while the inherited progress dialog shows the sent
 * percentage. upload stores the file and task and passes a WebUploadTask to the inherited start,
 * so the dialog, speech and dialog-cancel handling are shared with plain posts. The worker writes
 * each setHeader entry as a text part, then the file, and reports progress through onUpload.
 * Results follow the parent's rules, except that any exception gives 1000. onPostExecute hands the
 * file to onSuccess, or calls onFail, and speaks a default message when either returns false.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;

import com.elvator.common.Messages;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Uploads a file as multipart form data behind the progress dialog; setHeader values go out as
 * text parts before the file.
 */
public class AsyncUploadDialog extends AsyncPostDialog {

    public interface IAsyncUploadTask {
        /** Parses the reply body; 200 means success. */
        int handleResponse(String body);

        boolean onSuccess(File file);

        boolean onFail();
    }

    File file;
    /**
     * This field is separate from the inherited post task of the same name; the worker reads it
     * through its AsyncUploadDialog reference, so this one is used.
     */
    IAsyncUploadTask task;

    public AsyncUploadDialog(Activity activity, String title, String content) {
        super(activity, title, content);
    }

    public void upload(String destUrl, File file, IAsyncUploadTask task) {
        this.file = file;
        this.task = task;
        // start also records the worker, so cancelling the dialog cancels the upload.
        start(new WebUploadTask(this), destUrl);
    }

    private static class WebUploadTask extends AsyncTask<String, Integer, Integer> implements HttpRequest.UploadProgress {
        final AsyncUploadDialog dialog;

        WebUploadTask(AsyncUploadDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected Integer doInBackground(String... uri) {
            Integer result;
            try {
                Log.d("上传到" + uri[0]);
                HttpRequest request = HttpRequest.post(uri[0]);
                // Fixed values: the read timeout is longer than requestTimeOut to allow for the
                // server handling a large body.
                request.connectTimeout(10000).readTimeout(45000);
                // The progress listener is attached before the parts are written so onUpload receives
                // the byte counts.
                request.progress(this);
                // Text parts go out before the file, in setHeader order.
                for (Map.Entry<String, String> entry : dialog.headers.entrySet()) {
                    request.part(entry.getKey(), entry.getValue());
                }
                dialog.printHeaders(dialog.headers);
                // The file part carries the file's own name as its filename.
                request.part("file", dialog.file.getName(), dialog.file);
                request.send("");
                // Reading the status ends the multipart body and sends the request.
                int rsp = dialog.doRequst(request);
                if (rsp == HttpURLConnection.HTTP_OK) {
                    String response = request.body();
                    if (response == null) {
                        result = 1002;
                    } else {
                        Log.d("[网络返回]" + response);
                        result = dialog.task.handleResponse(response);
                    }
                } else {
                    result = rsp;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 1000 makes getPostError give "返回数据无法解析".
                result = 1000;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer code) {
            dialog.safeDismiss();
            if (dialog.task != null) {
                if (code == 200) {
                    // The task receives the uploaded file so it can act on it after success.
                    if (!dialog.task.onSuccess(dialog.file)) {
                        String msg = dialog.content + "成功";
                        Fusion.syncForceTTS(msg);
                        Messages.show(dialog.mActivity, msg);
                    }
                } else {
                    if (!dialog.task.onFail()) {
                        String msg = dialog.content + "失败 :" + dialog.getPostError(code);
                        Fusion.syncForceTTS(msg);
                        Messages.show(dialog.mActivity, msg);
                    }
                }
            }
        }


        @Override
        public void onUpload(long uploaded, long size) {
            // uploaded * 100 is computed in long before dividing, so large files do not overflow:
            // 512000 of 1024000 bytes gives 50.
            int percent = (int) (uploaded * 100 / size);
            dialog.setPercent(percent);
        }

    }
}
