package com.elvator.music.post;

import com.elvator.push.ApiResponse;

import java.util.List;

/**
 * List reply of the catalogue API: {"code":200,"result":"…","items":[…],"page":{…}}. Only code 200
 * is success; result is the text spoken on failure.
 */
public class QueryResponse<T> extends ApiResponse {
    private List<T> items;
    private Pagination page;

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
