package com.elvator.support.app;

/**
 * Job run behind an AsyncTaskDialog. doInBackground runs on a worker thread and returns 200 for
 * success; the other methods run on the UI thread. Returning true from onSuccess/onFail means the
 * task has told the user itself.
 */
public interface IAsyncTask {
    Integer doInBackground(AsyncTaskDialog dialog);

    boolean onSuccess();

    boolean onFail(int code);

    void onCanceled();
}
