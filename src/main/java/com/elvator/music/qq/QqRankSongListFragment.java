/*
 * Shows a pageable list of ranking entries and plays songs from it. syncItems posts a signed query
 * for the entry id, layer and page, and turns the reply into SongItems. A click either opens a new
 * fragment of this class for a deeper layer, fetches a missing play link first, or plays directly.
 * Playing and the right-fling menu both hand MusicManager the current items plus a
 * QqSongPageLoader built from the current pagination, so later pages can be fetched from the
 * player.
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
import java.util.List;
import java.util.Map;

public final class QqRankSongListFragment extends CommonPageListFragment {
	private String promptText;
	private String itemId;
	private int layer;
	SongSource source;
	OLMusicType musicType;
	
	public QqRankSongListFragment(CommonListActivity activity, String promptText, String itemId, int layer, OLMusicType musicType, SongSource source) {
		super(activity);
		this.promptText = promptText;
		this.itemId = itemId;
		this.layer = layer;
		this.musicType = musicType;
		this.source = source;
	}

	@Override
	public final String getPromptText() {
		return promptText;
	}
	
	/**
	 * Index last passed to playAt; -1 means none yet. Clicking that index again only rebuilds the
	 * queue when openPlayerIfPlaying returns false.
	 */
	private int playingIndex = -1;
	final void playAt(int selectItem) {
		if (playingIndex != selectItem || !((MusicCommonListActivity) mActivity).openPlayerIfPlaying()) {
			MusicManager.getInstance().setQueueWithIndex(items, selectItem);
			// The loader starts at the page already shown, so its loadNextPage asks for the one
			// after it; with no pagination yet it starts at page 1 with no more pages.
			QqSongPageLoader pageLoader = new QqSongPageLoader(currentPagination == null ? 1 : currentPagination.getPage(), currentPagination == null ? false : currentPagination.isHasNext(),
					musicType, source, itemId, layer);
			MusicManager.getInstance().setQqApi(pageLoader);
			MusicPlayService.launch(mActivity, selectItem);
		}
		playingIndex = selectItem;
	}
	
	@Override
	protected final void onItemClicked(BeanListItem item) {
		SongItem song = (SongItem)item;
		int selectItem = items.indexOf(item);
		//有下一层级时进入该层级
		if(song.getLayer() != null && song.getLayer() != 1) {
			mActivity.enter(new QqRankSongListFragment(mActivity, promptText, song.getId(), song.getLayer(), musicType, source));
		} else if (Fusion.isEmpty(song.getDownloadLink())) {
			// A song without a download link gets one requested first; the link is stored on the
			// SongItem, so a later click plays it without another request.
			MusicApi.requestPlayUrlWithDialog(mActivity, musicType, song.getId(), new DataResponseIAsyncPostTask<String>(mActivity) {

				@Override
				public final void onComplete() {
					String playUrl = response.getObject();
					if (Fusion.isEmpty(playUrl)) {
						Fusion.syncForceTTS("没有获取到歌曲播放链接！");
					} else {
						Log.d("MusicDownloadUrl", "this rank url :" + playUrl);
						song.setDownloadLink(playUrl);
						playAt(selectItem);
					}
				}

				@Override
				public final void onJsonParse(String result) {
					response = JSON.parseObject(result, new TypeReference<DataResponse<String>>() {});
				}
			});
		} else {
			playAt(selectItem);
		}
	}
	
	@Override
	public final void onRightFling() {
		List<DataItem> list = mActivity.mItemList;
		// Acts only when the first row is a song; otherwise the fling is ignored without any
		// message.
		if(!list.isEmpty() && list.get(0) instanceof SongItem) {
			int selectIndex = mActivity.mListView.getSelectedPosition();
			if(selectIndex != -1 && list.get(selectIndex) instanceof SongItem) {
				SongItem selectMusic = (SongItem)list.get(selectIndex);
				if (selectMusic.getLayer() == null || selectMusic.getLayer() == 1) {
					MusicManager.getInstance().setQueueWithIndex(items, selectIndex);
					QqSongPageLoader pageLoader = new QqSongPageLoader(currentPagination == null ? 1 : currentPagination.getPage(), currentPagination == null ? false : currentPagination.isHasNext(),
								musicType, source, itemId, layer);
					MusicManager.getInstance().setQqApi(pageLoader);
					MusicPlayMenu.open(mActivity, selectIndex);
				} else {
					Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
				}
			} else {
				Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
			}
		}
	}

	@Override
	protected final void syncItems(final int page) {
		// Boxing an int field never gives null, so the layer checks below always pass and layer is
		// always sent.
		Integer layerValue = layer;
		String method = musicType.name();
		QueryResponseIAsyncPostTask<BaseItem> task = new QueryResponseIAsyncPostTask<BaseItem>(mActivity) {
					@Override
					public void onComplete() {
						List<BaseItem> resultList = response.getItems();
						if (Fusion.isEmpty(resultList)) {
							Fusion.syncForceTTS("没有搜索到结果！");
							// An empty first page leaves nothing to show, so the screen goes back;
							// an empty later page skips setItems and keeps the rows already
							// loaded.
							if (page == 1)
								QqRankSongListFragment.this.mActivity.back();
						} else {
							List<BeanListItem> songList = new ArrayList<>();
							SongItem item;
							for (BaseItem result : resultList) {
								item = new SongItem(result.getId(), result.getTitle(), result.getDesc(), result.getRequestUrl(), 0, source, musicType);
								item.setLayer(result.getLayer());
								songList.add(item);
							}
							setItems(songList, response.getPage());
						}
					}

					@Override
					public void onJsonParse(String result) {
						this.response = JSON.parseObject(result, new TypeReference<QueryResponse<BaseItem>>() {
						});
					}
				};
		MusicAsyncPostDialog dialog = new MusicAsyncPostDialog(mActivity, "", "加载中...");
		Map<String, String> params = new HashMap<>();
		// The same timestamp goes into the signed parameters and into the temp header, so both
		// come from this single value.
		long currentTimeMillis = System.currentTimeMillis();
		params.put("temp", String.valueOf(currentTimeMillis));
		params.put("id", String.valueOf(itemId));
		if (layerValue != null) {
			params.put("layer", String.valueOf(layerValue));
		}
		params.put("page", String.valueOf(page));
		params.put("method", method);
		// The signature covers exactly the parameters put in the map above, each of which is then
		// repeated as a header; a header added without a map entry is left out of the signature.
		dialog.setHeader("secret_key", MusicApi.signParams(params));
		dialog.setHeader("temp", String.valueOf(currentTimeMillis));
		dialog.setHeader("id", String.valueOf(itemId));
		if (layerValue != null) {
			dialog.setHeader("layer", String.valueOf(layerValue));
		}
		dialog.setHeader("page", String.valueOf(page));
		dialog.setHeader("method", method);
		dialog.request("http://api.example:8080/live/music/queryMusicByRank.do", task);
	}

}
