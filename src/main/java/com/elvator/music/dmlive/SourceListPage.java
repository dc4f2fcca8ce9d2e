/*
 * Pages through the playable sources of one part or nested source. loadSources fetches a page with
 * signed headers, appends its items, records the returned pagination and rebuilds the list model,
 * adding a load-more command while the server reports more pages. Items with a layer open a deeper
 * SourceListPage. Other items are played, and their detail URL is fetched first when it is
 * missing. Playing hands the items list to MusicManager as the queue, along with a
 * PagedSourceQuery that carries the current paging state.
 */
package com.elvator.music.dmlive;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CommandItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.DataItem;
import com.elvator.music.MusicApi;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicListFragment;
import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.MusicPlayService;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.post.MusicAsyncPostDialog;
import com.elvator.music.post.Pagination;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.music.tv.R;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SourceListPage extends MusicListFragment {
    /**
     * All loaded items across pages, in load order. Indexes into this list are used as queue
     * positions.
     */
    final List<BaseItem> items = new ArrayList<BaseItem>();
    final String method;
    /**
     * Null until the first page loads; after that it describes the last page received.
     */
    Pagination pagination;
    private final String title;
    /**
     * Index of the last item started by a click, or -1 before any click.
     */
    private int lastPlayedIndex = -1;
    private final String sourceId;
    private final Integer layer;

    @Override
    public final String getPromptText() {
        return title + "界面";
    }

    public SourceListPage(CommonListActivity activity, String title, String sourceId, Integer layer, String method) {
        super(activity);
        this.title = title;
        this.sourceId = sourceId;
        this.layer = layer;
        this.method = method;
    }

    private void loadSources(int page) {
        final MusicAsyncPostDialog dialog =
                new MusicAsyncPostDialog(mActivity, "", "加载中...");

        long temp = System.currentTimeMillis();
        Map<String, String> params = new HashMap<String, String>();
        params.put("temp", String.valueOf(temp));
        params.put("id", sourceId);
        params.put("page", String.valueOf(page));
        if (layer != null) {
            params.put("layer", String.valueOf(layer));
        }
        // method is always signed and sent. layer is added to both the signed parameters and the
        // headers only when it is non-null, so the two stay matched.
        params.put("method", method);

        String secret_key = MusicApi.signParams(params);

        dialog.setHeader("secret_key", secret_key);
        dialog.setHeader("temp", String.valueOf(temp));
        dialog.setHeader("id", sourceId);
        dialog.setHeader("page", String.valueOf(page));
        if (layer != null) {
            dialog.setHeader("layer", String.valueOf(layer));
        }
        dialog.setHeader("method", method);
        dialog.request("http://radio.example:8080/dmlive/api/querySourceList.do", new QueryResponseIAsyncPostTask<BaseItem>() {
            @Override
            public final void onComplete() {
                List<BaseItem> items = response.getItems();

                for (final BaseItem item : items) {
                    item.setMethod(method);
                }
                // The new page is appended to what earlier pages loaded, and pagination is
                // replaced by the reply's page data.
                SourceListPage.this.items.addAll(items);
                pagination = response.getPage();
                // Still empty after appending means the first page brought nothing, so the page
                // announces that and goes back.
                if (SourceListPage.this.items.isEmpty()) {
                    Fusion.syncForceTTS("没有相关内容!");
                    mActivity.back();
                } else {
                    // The model is rebuilt from scratch so that the load-more entry ends up after
                    // the newly appended items.
                    getListModel().clear();
                    fillListView(getListModel());
                    refreshModel();
                }
            }

            @Override
            public boolean onFail() {
                // A failure before any page has loaded leaves the page. A failed load-more keeps
                // the current list on screen.
                if (pagination == null) {
                    mActivity.back();
                }
                return super.onFail();
            }

            @Override
            public final void onJsonParse(String text) {
                response = JSON.parseObject(text, new TypeReference<QueryResponse<BaseItem>>() {
                });
            }
        });
    }

    @Override
    public final void onDataItemClicked(DataItem dataItem) {
        final BaseItem item = (BaseItem) dataItem;
        // A layered item is a folder: it opens a deeper list that keeps this page's method.
        if (item.getLayer() != null) {
            mActivity.enter(new SourceListPage(mActivity, item.getTitle(), item.getId(), item.getLayer(), method));
        } else {
            int index = items.indexOf(item);
            // Clicking the same item again only opens the player if openPlayerIfPlaying says
            // something is playing. A different item, or a false result, restarts playback at that
            // index.
            if (lastPlayedIndex != index || !((MusicCommonListActivity) mActivity).openPlayerIfPlaying()) {
                playItem(item, index, true);
            }
            lastPlayedIndex = index;
        }
    }

    @Override
    public final void onCmdItemClicked(CommandItem item) {
        // The load-more command is added only when pagination exists and has a next page, so
        // pagination is set whenever it is clicked.
        loadSources(pagination.getPage() + 1);
    }

    @Override
    public final void fillListView(List<DataItem> items) {
        items.addAll(this.items);
        // An empty list starts the first load. The reply then clears the model and calls this
        // method again, now with items filled.
        if (this.items.isEmpty()) {
            loadSources(1);
        }

        if (pagination != null && pagination.isHasNext()) {
            // The load-more entry stays last and only appears while the server reports a next
            // page.
            items.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
        }
    }

    @Override
    public final void onRightFling() {
        List<DataItem> items = mActivity.mItemList;
        // The first row decides the mode. A layered list keeps the default fling, and a playable
        // list plays the selected row through the play menu.
        if (!items.isEmpty() && items.get(0) instanceof BaseItem) {
            BaseItem item = (BaseItem) items.get(0);
            if (item.getLayer() != null) {
                super.onRightFling();
            } else {
                int currentItemIdx = mActivity.mListView.getSelectedPosition();
                // No selection (-1) or a selected non-item row, such as load-more, only speaks a
                // hint.
                if (currentItemIdx == -1 || !(items.get(currentItemIdx) instanceof BaseItem)) {
                    Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
                } else {
                    playItem((BaseItem) items.get(currentItemIdx), currentItemIdx, false);
                }
            }
        }
    }

    final void playItem(final BaseItem item, final int position, boolean enterPlayerWithService) {
        final String url = item.getDownloadUrl();
        // Without a URL, the detail is fetched, stored through setDatas, and playItem runs once
        // more. If the URL is still empty after that, a failure is spoken instead of fetching
        // again.
        if (TextUtils.isEmpty(url)) {
            MusicApi.querySourceDetail(item, new QueryResponseIAsyncPostTask<LiveUrlData>() {
                @Override
                public final void onComplete() {
                    //noinspection ConstantConditions
                    item.setDatas(response.getItems());
                    //noinspection ConstantConditions
                    if (!TextUtils.isEmpty(item.getDownloadUrl())) {
                        playItem(item, position, enterPlayerWithService);
                    } else {
                        Fusion.syncTTS("获取链接失败");
                    }
                }

                @Override
                public final void onJsonParse(String text) {
                    response = JSON.parseObject(text, new TypeReference<QueryResponse<LiveUrlData>>() {});
                }
            });
        } else {
            // For this method the URL value is handed to ContentDetailView as its content, with
            // text size 20, instead of being queued for playback.
            if (TextUtils.equals(item.getMethod(), "KuGouMusicLycSearch")) {
                Intent intent = new Intent(mActivity, ContentDetailView.class);
                intent.putExtra("ContentDetail", url);
                intent.putExtra("TextSize", 20);
                mActivity.startActivity(intent);
            } else {
                MusicManager.getInstance().setQueueWithIndex(items, position);
                // Without pagination a single-page state is used, so hasMore is false. For
                // example, 12 loaded items give page 1 of total 1 with page size 12.
                PagedSourceQuery sourceQuery = (pagination != null) ? new PagedSourceQuery(sourceId, layer, pagination.getPage(), pagination.getTotal(), pagination.getPageSize()) : new PagedSourceQuery(sourceId, layer, 1, 1, items.size());
                // method is assigned after construction so the query stamps later pages the same
                // way this page does.
                sourceQuery.method = method;
                MusicManager.getInstance().setLiveHandle(sourceQuery);
                // A click starts the play service at the position, while a right fling opens the
                // play menu instead.
                if (enterPlayerWithService) {
                    MusicPlayService.launch(mActivity, position);
                } else {
                    MusicPlayMenu.open(mActivity, position);
                }
            }
        }
    }
}
