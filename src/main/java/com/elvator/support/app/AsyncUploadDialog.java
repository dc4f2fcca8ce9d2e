package com.elvator.support.app;

import android.app.Activity;

import java.io.File;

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
    IAsyncUploadTask task;

    public AsyncUploadDialog(Activity activity, String title, String content) {
        super(activity, title, content);
    }

    public void upload(String destUrl, File file, IAsyncUploadTask task) {
        this.file = file;
        this.task = task;
        start(new AsyncUploadDialog$WebUploadTask(this), destUrl);
    }
}
