package com.elvator.support.app;

import android.os.AsyncTask;

import com.elvator.common.Messages;
import com.elvator.support.Fusion;
import com.github.kevinsawicki.http.HttpRequest;

public class AsyncPostDialog$WebRequestTask extends AsyncTask<String, Integer, Integer> {
    final AsyncPostDialog dialog;
    private final HttpRequest request;

    public AsyncPostDialog$WebRequestTask(AsyncPostDialog dialog, HttpRequest request) {
        this.dialog = dialog;
        this.request = request;
    }

    @Override
    protected Integer doInBackground(String... paras) {
        // Result codes are 1002 for a null body and 1001 for any exception. Otherwise it is the
        // HTTP code, or for a 200 response whatever handleResponse returns.
        Integer result;
        try {
            request.connectTimeout(dialog.requestTimeOut).readTimeout(dialog.requestTimeOut);
            request.form(dialog.headers);
            int rsp = dialog.doRequst(request);
            if (rsp == 200) {
                String response = request.body();
                if (response == null) {
                    result = 1002;
                } else {
                    // handleResponse picks the final code. Only 200 is treated as success in
                    // onPostExecute.
                    result = dialog.task.handleResponse(response);
                }
            } else {
                result = rsp;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 1001;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer code) {
        // After a user cancel nothing is dismissed or reported here. onCancel has already notified
        // the task.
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
                        String msg = dialog.content + "失败 :" + dialog.getPostError(code);
                        Fusion.syncForceTTS(msg);
                        Messages.show(dialog.mActivity, msg);
                    }
                }
            }
        }

    }

}
