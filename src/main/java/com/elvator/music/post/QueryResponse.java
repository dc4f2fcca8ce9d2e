package com.elvator.music.post;

import java.util.List;

/**
 * List reply of the catalogue API: {"code":200,"result":"…","items":[…],"page":{…}}. Only code 200
 * is success; result is the text spoken on failure.
 */
public class QueryResponse<T> {
    private int code;
    private String result;
    private List<T> items;
    private Pagination page;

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

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public Pagination getPage() {
        return page;
    }

    public void setPage(Pagination page) {
        this.page = page;
    }
}
