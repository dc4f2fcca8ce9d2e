/*
 * Generic response task in which the subclass does the parsing. handleResponse logs the data and
 * calls onJsonParse, which must assign the response field, then returns that response's code.
 * onFail and onSuccess work from the same stored DataResponse.
 */
package com.elvator.music.post;

import android.app.Activity;

import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;

public abstract class DataResponseIAsyncPostTask<T> implements AsyncPostDialog.IAsyncPostTask {
    public DataResponse<T> response;
    private Activity activity;

    public abstract void onJsonParse(String str);

    /**
     * This constructor leaves activity null.
     */
    public DataResponseIAsyncPostTask() {
    }

    public DataResponseIAsyncPostTask(Activity activity) {
        this.activity = activity;
    }

    public int handleResponse(final String data) {
        try {
            Log.d("-------update/create  response:" + data);
            onJsonParse(data);
            if (response != null) {
                return response.getCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 1000 is returned when onJsonParse throws or leaves response null.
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
