package com.elvator.push;

/**
 * Reply of the server API: {"code":200,"result":"…"}. Only code 200 is success; result is the
 * text spoken on failure.
 */
public class ApiResponse {
    private int code;
    private String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
