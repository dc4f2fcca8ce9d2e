/*
 * Posts a form to a URL on a background AsyncTask and appends the reply body to a file, updating
 * the dialog's percent as bytes arrive. download stores the file and callback on the dialog before
 * handing a WebDownloadTask and the URL to start; the task then reads the dialog's headers,
 * userCanceled flag and file. The task ends with a status code, and in onPostExecute only 200
 * reaches onSuccess while any other code reaches onFail.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;

import com.elvator.common.Messages;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the reply of a form post into a file behind the progress dialog, showing the percent.
 */
public class AsyncDownloadDialog extends AsyncPostDialog {

    public interface IAsyncDownloadTask {
        /** Checks the downloaded file; 200 means success. */
        int handleDownload(File file);

        /**
         * Returning true means the callback reported the outcome itself; false makes onPostExecute
         * speak and show the default success or failure message.
         */
        boolean onSuccess(File file);

        boolean onFail();
    }

    File file;
    IAsyncDownloadTask task;

    public AsyncDownloadDialog(Activity activity, String title, String content) {
        super(activity, title, content);
    }

    public void download(String url, File file, IAsyncDownloadTask task) {
        this.file = file;
        this.task = task;
        start(new WebDownloadTask(this), url);
    }

    private static class WebDownloadTask extends AsyncTask<String, Integer, Integer> {
        final AsyncDownloadDialog dialog;

        WebDownloadTask(AsyncDownloadDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected Integer doInBackground(String... uri) {
            // Stays 1001 when an exception is thrown before a result is set, including one caught
            // around the file writing.
            Integer result = 1001;
            try {
                HttpRequest request = HttpRequest.post(uri[0]);
                request.connectTimeout(10000).readTimeout(10000);
                request.form(dialog.headers);
                int rsp = dialog.doRequst(request);
                if (rsp == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = request.stream();
                    byte[] buffer = new byte[2048];
                    int length;
                    FileOutputStream fos = null;
                    try {
                        // Opened to append, so bytes already in the file are kept ahead of the new
                        // ones, and the percent below is taken from the whole file length.
                        fos = new FileOutputStream(dialog.file, true);
                        while ((length = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, length);
                            // Checked after each buffer is written, so the part already downloaded
                            // stays in the file; 1004 is not 200, so onFail runs.
                            if (dialog.userCanceled) {
                                inputStream.close();
                                // Set to null so the finally block does not close the stream a
                                // second time; fos is still closed there.
                                inputStream = null;
                                result = 1004;
                                return result;
                            }
                            // Percent is file size over content length. For example, 512 of 2048 bytes
                            // gives 25. Without a content length there is no percent.
                            if (request.getConnection().getContentLength() > 0) {
                                dialog.setPercent((int) ((dialog.file.length() * 100) / request.getConnection().getContentLength()));
                            }
                        }
                        // The callback's code decides success, since onPostExecute treats only 200
                        // as success even after a full HTTP 200 download.
                        result = dialog.task.handleDownload(dialog.file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("[网络]请求Code : " + rsp);
                    // The HTTP status itself becomes the result, and getPostError turns it into
                    // the failure text.
                    result = rsp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer code) {
            dialog.safeDismiss();
            // With no callback set, the dialog is only dismissed and nothing is spoken or shown.
            if (dialog.task != null) {
                if (code == 200) {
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

    }
}
