/*
 * Keeps the paging state of one source list so that later pages can be requested after the list
 * page has handed playback over. load asks MusicApi.querySourceList for the page after the current
 * one. When that completes, postTask advances page, stamps each returned item with method and
 * passes the list to the refresh handler. hasMore compares the current page with total.
 */
package com.elvator.music.dmlive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.music.MusicApi;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.ui.CommonListFragment.RefreshRequestHandler;

import java.util.List;

public final class PagedSourceQuery {
    private final QueryResponseIAsyncPostTask<BaseItem> postTask = new QueryResponseIAsyncPostTask<BaseItem>() {
        @Override
        public final void onComplete() {
            // With no handler set, the reply is dropped and page does not advance, so the next
            // load requests the same page again.
            if (refreshHandler != null) {
                page++;
                //noinspection ConstantConditions
                List<BaseItem> items = response.getItems();

                for (final BaseItem item : items) {
                    item.setMethod(method);
                }
                refreshHandler.onRefreshRequest(items);
            }
        }

        @Override
        public final boolean onFail() {
            return true;
        }

        @Override
        public final void onJsonParse(String text) {
            response = JSON.parseObject(text, new TypeReference<QueryResponse<BaseItem>>() {});
        }
    };
    private String sourceId;
    private Integer layer;
    /**
     * The last page already loaded, counted from 1; load requests page + 1. For example, with page
     * 2 and total 3, hasMore is true and load asks for page 3. Once that page is delivered, page
     * is 3 and hasMore is false.
     */
    int page;
    private int total;
    private int pageSize;
    /**
     * Not a constructor argument: the creator assigns it directly, and every item of each
     * delivered page is stamped with it.
     */
    String method;
    RefreshRequestHandler refreshHandler;

    public PagedSourceQuery(final String id, final Integer layer, final int page, final int total, final int pageSize) {
        super();
        this.sourceId = id;
        this.layer = layer;
        this.page = page;
        this.total = total;
        this.pageSize = pageSize;
    }

    public final void setRefreshRequestHandler(RefreshRequestHandler handler) {
        this.refreshHandler = handler;
    }

    public final boolean hasMore() {
        return total > page;
    }

    public final void load() {
        MusicApi.querySourceList(sourceId, page + 1, layer, method, postTask);
    }

    public final String getSourceId() {
        return this.sourceId;
    }

    public final Integer getLayer() {
        return this.layer;
    }

    public final int getPage() {
        return this.page;
    }

    public final int getTotal() {
        return this.total;
    }

    public final int getPageSize() {
        return this.pageSize;
    }

    public final String getMethod() {
        return this.method;
    }
}
