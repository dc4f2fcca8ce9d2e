/*
 * Fetches further pages of a song list for the player after a list screen hands it off. It keeps
 * the last loaded page number and a has-more flag. loadNextPage asks MusicApi for pageNo + 1,
 * either by keyword or by item id and layer. pageTask converts the reply into SongItems for
 * refreshHandler, then advances pageNo. The refresh handler must be set before loading, or new
 * songs are not delivered.
 */
package com.elvator.music.qq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.DataItem;
import com.elvator.music.MusicApi;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.post.Pagination;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.music.source.SongSource;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于分页下载QQ音乐的具体信息
 */
public final class QqSongPageLoader {
	private String keyword;
	private String songId;
	private int layer;
	private boolean byKeyword = false;
	
	int pageNo;
	boolean hasMorePages;

	SongSource source;
	OLMusicType musicType;
	CommonListFragment.RefreshRequestHandler refreshHandler;
	/**
	 * One task serves every loadNextPage call, and pageNo only advances on a reply, so a second
	 * call made before the first reply asks for the same page again.
	 */
	private QueryResponseIAsyncPostTask<BaseItem> pageTask = new QueryResponseIAsyncPostTask<BaseItem>() {
		@Override
		public final void onComplete() {
			Pagination page = response.getPage();
			List<BaseItem> songList = response.getItems();
			if (!Fusion.isEmpty(songList)) {
				List<DataItem> list = new ArrayList<>();
				for (BaseItem base : songList) {
					// Entries with a layer above 1 are deeper levels rather than songs and are
					// skipped; a null layer counts as a song.
					if (base.getLayer() != null && base.getLayer() > 1)
						continue;
					// Only id, title and desc come from the reply; no download link is carried
					// over.
					SongItem tempSong = new SongItem(base.getId(), base.getTitle(), base.getDesc(), null, 0, source, musicType);
					list.add(tempSong);
				}
				// Page state only advances when the page returned items; an empty page ends paging.
				QqSongPageLoader.this.hasMorePages = page.isHasNext();
				QqSongPageLoader.this.pageNo++;
				if(QqSongPageLoader.this.refreshHandler != null)
					QqSongPageLoader.this.refreshHandler.onRefreshRequest(list);
			} else {
				QqSongPageLoader.this.hasMorePages = false;
			}
		}

		@Override
		public final void onJsonParse(String result) {
			this.response = JSON.parseObject(result, new TypeReference<QueryResponse<BaseItem>>() {});
		}

	};

	/**
	 * 通过关键字列表查询的歌曲
	 */
	public QqSongPageLoader(int pageNo, boolean hasMorePages, OLMusicType musicType, SongSource source, String keyword) {
		this.pageNo = pageNo;
		this.hasMorePages = hasMorePages;
		this.source = source;
		this.musicType = musicType;
		// Only this constructor sets byKeyword. Keyword pages go out with layer 1, as the search
		// list sends them.
		this.byKeyword = true;
		this.keyword = keyword;
		this.layer = 1;
	}
	
	/**
	 * 通过条目Id和层级查询的歌曲
	 * @param songId 条目ID
	 * @param layer 层级
	 */
	public QqSongPageLoader(int pageNo, boolean hasMorePages, OLMusicType musicType, SongSource source, String songId, int layer) {
		this.pageNo = pageNo;
		this.hasMorePages = hasMorePages;
		this.musicType = musicType;
		this.source = source;
		this.songId = songId;
		this.layer = layer;
	}

	public final void loadNextPage() {
		// With no more pages this does nothing, pageTask never runs and the handler gets no call.
		if (hasMorePages) {
			if(byKeyword)
				MusicApi.queryMusicByKeyword(layer, pageNo + 1, keyword, musicType, pageTask);
			else
				MusicApi.queryMusicByRank(songId, layer, pageNo + 1, musicType.name(), pageTask);
		}
	}

	public final void setRefreshHandler(final CommonListFragment.RefreshRequestHandler refreshHandler) {
		this.refreshHandler = refreshHandler;
	}
	
	/**
	 * 查询是否还有下一页
	 */
	public final boolean hasNextPage() {
		return hasMorePages;
	}
}
