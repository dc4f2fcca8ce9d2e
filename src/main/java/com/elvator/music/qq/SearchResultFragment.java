/*
 * Paged search result list for one keyword, source and music type. syncItems posts a signed
 * keyword query for one page. searchTask parses the QueryResponse, maps each BaseItem to a
 * SongItem and passes the page to setItems. Clicking a row opens a nested list for entries whose
 * layer is not 1, fetches a play URL first when the item has none, or plays directly. Both play
 * paths and the right fling give MusicManager the cached items as a queue, plus a QqSongPageLoader
 * seeded with the current page number and hasNext flag.
 */
package com.elvator.music.qq;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.DataItem;
import com.elvator.music.MusicApi;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.MusicPlayService;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.post.BeanListItem;
import com.elvator.music.post.CommonPageListFragment;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.music.post.MusicAsyncPostDialog;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.music.source.SongSource;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SearchResultFragment extends CommonPageListFragment {
    OLMusicType musicType;
    private String keyword;
    private int layer;
    SongSource songSource;
    /**
     * -1 means nothing has been started from this list; playAt compares against it to detect a
     * repeat tap on the same row.
     */
    private int playingIndex;
    /**
     * Field initializers run after super(activity), so mActivity is already set here. One task
     * instance serves every page request, so its response field is overwritten each time.
     */
    private QueryResponseIAsyncPostTask<BaseItem> searchTask = new QueryResponseIAsyncPostTask<BaseItem>(mActivity) {
        public final void onComplete() {
            List<BaseItem> list = response.getItems();
            // An empty result, including an empty later page, is reported through syncForceTTS and
            // the screen goes back.
            if (Fusion.isEmpty(list)) {
                Fusion.syncForceTTS("没有搜索到结果！");
                mActivity.back();
                return;
            }
            List<BeanListItem> songItems = new ArrayList<>();
            Iterator<BaseItem> it = list.iterator();
            while (it.hasNext()) {
                BaseItem item = it.next();
                SongItem songItem = new SongItem(item.getId(), item.getTitle(), item.getDesc(), null, 0, songSource, musicType);
                // layer is copied separately; onItemClicked uses it to choose between opening a
                // sublist and playing.
                songItem.setLayer(item.getLayer());
                songItems.add(songItem);
            }
            setItems(songItems, response.getPage());
        }

        public final void onJsonParse(final String data) {
            response = JSON.parseObject(data,
                    new TypeReference<QueryResponse<BaseItem>>() {
                    });
        }
    };

    public SearchResultFragment(CommonListActivity activity, String keyword, OLMusicType type, SongSource songSource) {
        super(activity);
        this.playingIndex = -1;
        this.layer = 1;
        this.musicType = type;
        this.keyword = keyword;
        this.songSource = songSource;
    }

    /**
     * If the same row is tapped again and the activity reports it opened the running player,
     * nothing is re-queued. Otherwise the queue is rebuilt from the cached items and playback is
     * launched at index. playingIndex is updated in both cases.
     */
    final void playAt(int index) {
        if (!(this.playingIndex == index && ((MusicCommonListActivity) this.mActivity).openPlayerIfPlaying())) {
            MusicManager.getInstance().setQueueWithIndex(this.items, index);
            // With no pagination yet, the loader starts from page 1 with no further pages.
            MusicManager.getInstance().setQqApi(new QqSongPageLoader(this.currentPagination == null ? 1 : this.currentPagination.getPage(), this.currentPagination == null ? false : this.currentPagination.isHasNext(), this.musicType, this.songSource, this.keyword));
            MusicPlayService.launch(this.mActivity, index);
        }
        this.playingIndex = index;
    }

    public final String getPromptText() {
        return "搜索结果列表界面";
    }

    protected final void onItemClicked(BeanListItem item) {
        final SongItem songItem = (SongItem) item;
        // index comes from the cached items, which are the same list playAt hands to MusicManager.
        final int index = this.items.indexOf(item);
        // Entries with a layer other than 1 open a QqRankSongListFragment with that layer instead
        // of playing; a null layer or 1 is treated as a song.
        if (songItem.getLayer() != null && songItem.getLayer().intValue() != 1) {
            this.mActivity.enter(new QqRankSongListFragment(this.mActivity, songItem.getItem(), songItem.getId(), songItem.getLayer(), this.musicType, this.songSource));
        } else if (Fusion.isEmpty(songItem.getDownloadLink())) {
            // Without a download link, a play URL is fetched first. The callback stores it on the
            // SongItem and only then plays, so a later click on the same item takes the direct
            // playAt branch.
            MusicApi.requestPlayUrlWithDialog(this.mActivity, this.musicType, songItem.getId(), new DataResponseIAsyncPostTask<String>(this.mActivity) {
                public final void onComplete() {
                    String url = this.response.getObject();
                    // An empty URL only reports the failure; nothing is queued.
                    if (Fusion.isEmpty(url)) {
                        Fusion.syncForceTTS("没有获取到歌曲播放链接！");
                        return;
                    }
                    Log.d("MusicDownloadUrl", "this search url :" + url);
                    songItem.setDownloadLink(url);
                    SearchResultFragment.this.playAt(index);
                }

                public final void onJsonParse(String data) {
                    this.response = JSON.parseObject(data,
                            new TypeReference<DataResponse<String>>() {
                            });
                }
            });
        } else {
            playAt(index);
        }
    }

    /**
     * Acts only when the shown list's first entry is a SongItem; otherwise the fling is ignored.
     */
    public final void onRightFling() {
        List<DataItem> dataItems = this.mActivity.mItemList;
        if (!dataItems.isEmpty() && dataItems.get(0) instanceof SongItem) {
            int pos = this.mActivity.mListView.getSelectedPosition();
            // -1 means no selection. A selected load-more row also fails the SongItem check.
            if (pos == -1 || !(dataItems.get(pos) instanceof SongItem)) {
                Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
                return;
            }
            SongItem songItem = (SongItem) dataItems.get(pos);
            // This uses the same queue and loader setup as playAt, but it opens the play menu
            // instead of starting playback and leaves playingIndex unchanged.
            if (songItem.getLayer() == null || songItem.getLayer().intValue() == 1) {
                MusicManager.getInstance().setQueueWithIndex(this.items, pos);
                MusicManager.getInstance().setQqApi(new QqSongPageLoader(this.currentPagination == null ? 1 : this.currentPagination.getPage(), this.currentPagination == null ? false : this.currentPagination.isHasNext(), this.musicType, this.songSource, this.keyword));
                MusicPlayMenu.open(this.mActivity, pos);
                return;
            }
            Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
            return;
        }
    }

    /**
     * The same values go into the map signed by MusicApi.signParams and into the request headers.
     * The time is read once so the temp header matches the signed value. layer stays 1 because
     * nothing in this class changes it.
     */
    protected final void syncItems(int page) {
        Map<String, String> params = new HashMap<>();
        long currentTimeMillis = System.currentTimeMillis();
        params.put("temp", String.valueOf(currentTimeMillis));
        params.put("keyword", keyword);
        params.put("layer", String.valueOf(layer));
        params.put("page", String.valueOf(page));
        params.put("methodType", musicType.name());
        // A new dialog is created per page. MusicAsyncPostDialog skips it when the same URL is
        // still marked as posting, so a page request made while another is running is dropped.
        MusicAsyncPostDialog dialog = new MusicAsyncPostDialog(mActivity, "", "搜索" + keyword);
        dialog.setHeader("secret_key", MusicApi.signParams(params));
        dialog.setHeader("temp", String.valueOf(currentTimeMillis));
        dialog.setHeader("keyword", keyword);
        dialog.setHeader("layer", String.valueOf(layer));
        dialog.setHeader("page", String.valueOf(page));
        dialog.setHeader("methodType", musicType.name());
        dialog.request("http://music-api.example:8080/live/music/queryMusicByKeyword.do", searchTask);
    }
}
