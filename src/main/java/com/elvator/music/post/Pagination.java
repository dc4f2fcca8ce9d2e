package com.elvator.music.post;

/**
 * Paging block of a list reply: {"page":1,"pageSize":20,"total":5,"hasNext":true}. page is the page
 * just returned; total is the number of pages.
 */
public class Pagination {
    private int page;
    private int pageSize;
    private int total;
    private boolean hasNext;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
