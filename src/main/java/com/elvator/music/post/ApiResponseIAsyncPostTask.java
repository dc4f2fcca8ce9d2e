/*
 * Implements an AsyncPostDialog task that parses the raw response text with fastjson into an
 * ApiResponse. The parsed object is kept in the public response field, and its code is what
 * handleResponse returns. onFail later reads that same stored response, and onSuccess hands off to
 * the subclass's onComplete.
 */
package com.elvator.music.post;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.push.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;

public abstract class ApiResponseIAsyncPostTask implements AsyncPostDialog.IAsyncPostTask {
    public ApiResponse response;
    private Activity activity;

    public ApiResponseIAsyncPostTask(Activity activity) {
        this.activity = activity;
    }

    public int handleResponse(String data) {
        try {
            Log.d("-------update/create  response:" + data);
            // The anonymous TypeReference tells fastjson the target type. Any exception thrown
            // here is caught, and the method then falls through to the fallback code.
            this.response = JSON.parseObject(data,
                    new TypeReference<ApiResponse>() {
                    });
            if (this.response != null) {
                return this.response.getCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 1000 is returned when parsing throws or yields null, so the dialog still receives a
        // code.
        return 1000;
    }

    public abstract void onComplete();

    public boolean onFail() {
        // Returns false when there is no stored response or it has no result text. Otherwise the
        // text is passed to Fusion.syncForceTTS and true is returned.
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
