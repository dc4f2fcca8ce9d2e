/*
 * Response task for paged queries. handleResponse passes the text to the subclass's onJsonParse,
 * which must set the response field, and returns that QueryResponse's code. If parsing throws or
 * leaves the field null, it returns 1000. Unlike the sibling tasks it does not log the data, and
 * activity is protected so subclasses can reach it.
 */
package com.elvator.music.post;

import android.app.Activity;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;

public abstract class QueryResponseIAsyncPostTask<T> implements AsyncPostDialog.IAsyncPostTask {
    public QueryResponse<T> response;
    protected Activity activity;

    public abstract void onJsonParse(String str);

    public QueryResponseIAsyncPostTask() {
    }

    public QueryResponseIAsyncPostTask(Activity activity) {
        this.activity = activity;
    }

    public int handleResponse(final String data) {
        try {
            onJsonParse(data);
            if (response != null) {
                return response.getCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1000;
    }

    public abstract void onComplete();

    public boolean onFail() {
        if (this.response == null || this.response.getResult() == null) {
            return false;
        }
        Fusion.syncForceTTS(this.response.getResult());
        return true;
    }

    public boolean onSuccess() {
        onComplete();
        return true;
    }
}
