package com.elvator.push;

/**
 * Reply of the server API that carries one value: {"code":200,"result":"…","object":…}.
 */
public class DataResponse<T> extends ApiResponse {
    private T object;

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
