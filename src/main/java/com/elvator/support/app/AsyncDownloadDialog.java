package com.elvator.support.app;

import android.app.Activity;

import java.io.File;

/**
 * Downloads the reply of a form post into a file behind the progress dialog, showing the percent.
 */
public class AsyncDownloadDialog extends AsyncPostDialog {

    public interface IAsyncDownloadTask {
        /** Checks the downloaded file; 200 means success. */
        int handleDownload(File file);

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
        start(new AsyncDownloadDialog$WebDownloadTask(this), url);
    }
}
