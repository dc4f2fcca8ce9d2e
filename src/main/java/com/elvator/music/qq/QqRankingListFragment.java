/*
 * Lists ranking categories and opens a QqRankSongListFragment for the chosen one. When parts is
 * empty, fillListView posts a signed query and adds no rows. partTask stores the reply in parts
 * and calls refreshListView. A later fillListView call, with parts filled, turns each part into a
 * BeanListItem. A positive preId queries the children of that parent; otherwise the query uses the
 * music type and, if set, mainType.
 */
package com.elvator.music.qq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.DataItem;
import com.elvator.music.MusicApi;
import com.elvator.music.entity.PartItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.enumrate.YcMainType;
import com.elvator.music.post.BeanListItem;
import com.elvator.music.post.MusicAsyncPostDialog;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.music.source.SongSource;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分区列表
 */
public final class QqRankingListFragment extends CommonListFragment {
	List<PartItem> parts;
	/**
	 * Zero, the default in the constructors that don't take it, selects the top-level category
	 * query in fillListView.
	 */
	private int preId;//父id
	private YcMainType mainType;//一级类型
	private OLMusicType musicType;
	private SongSource source;
	public QqRankingListFragment(CommonListActivity activity, int preId, OLMusicType musicType, SongSource source) {
		super(activity);
		this.musicType = musicType;
		this.source = source;
		this.preId = preId;
	}

	public QqRankingListFragment(CommonListActivity activity, OLMusicType musicType, SongSource source) {
		super(activity);
		this.musicType = musicType;
		this.source = source;
	}
	
	public QqRankingListFragment(CommonListActivity activity, OLMusicType musicType, SongSource source, YcMainType mainType) {
		super(activity);
		this.musicType = musicType;
		this.source = source;
		this.mainType = mainType;
	}

	@Override
	public final void fillListView(List<DataItem> list) {
		if (Fusion.isEmpty(parts)) {
			// The request fills parts only later, through partTask; this call adds no rows to
			// list.
			parts = new ArrayList<>();
			if (preId > 0) {
				MusicAsyncPostDialog dialog = new MusicAsyncPostDialog(mActivity, "", "加载中...");
				long currentTimeMillis = System.currentTimeMillis();
				Map<String, String> params = new HashMap<>();
				params.put("temp", String.valueOf(currentTimeMillis));
				params.put("preId", String.valueOf(preId));
				// Only temp and preId are signed and sent here; methodType and finalType are not
				// part of the child query.
				dialog.setHeader("secret_key", MusicApi.signParams(params));
				dialog.setHeader("preId", String.valueOf(preId));
				dialog.setHeader("temp", String.valueOf(currentTimeMillis));
				dialog.request("http://api.example:8080/live/music/queryMusicMainCategoryByPreId.do", partTask);
			} else {
				MusicAsyncPostDialog dialog = new MusicAsyncPostDialog(mActivity, "", "加载中...");
				long currentTimeMillis = System.currentTimeMillis();
				Map<String, String> params = new HashMap<>();
				params.put("temp", String.valueOf(currentTimeMillis));
				params.put("methodType", musicType.name());
				// finalType is signed and sent only when the constructor taking a YcMainType was
				// given a non-null one.
				if (mainType != null) {
					params.put("finalType", mainType.name());
				}
				dialog.setHeader("secret_key", MusicApi.signParams(params));
				dialog.setHeader("methodType", musicType.name());
				dialog.setHeader("temp", String.valueOf(currentTimeMillis));
				if (mainType != null) {
					dialog.setHeader("finalType", mainType.name());
				}
				dialog.request("http://api.example:8080/live/music/queryMusicMainCategory.do", partTask);
			}
		} else {
			List<DataItem> items = new ArrayList<>();
			for (PartItem part : parts) {
				items.add(new BeanListItem(part.getTitle(), part));
			}
			list.addAll(items);
		}
	}

	@Override
	public final String getPromptText() {
		return source.getLabel() + "排行榜界面";
	}

	/**
	 * Built in a field initializer, so it captures mActivity as set by the superclass constructor,
	 * which runs before this initializer.
	 */
	private QueryResponseIAsyncPostTask<PartItem> partTask = new QueryResponseIAsyncPostTask<PartItem>(mActivity) {
		@Override
		public void onComplete() {
			parts = response.getItems();
			// With no categories there is nothing to choose, so the screen goes back instead of
			// showing an empty list.
			if (Fusion.isEmpty(parts)) {
				Fusion.syncTTS("没有获取到排行榜列表！");
				QqRankingListFragment.this.mActivity.back();
			} else {
				refreshListView();
			}
		}

		@Override
		public void onJsonParse(String result) {
			this.response = JSON.parseObject(result, new TypeReference<QueryResponse<PartItem>>() {
			});
		}
	};

	@Override
	public final void onDataItemClicked(DataItem item) {
		PartItem qqPart = (PartItem)((BeanListItem)item).getEntity();
		// The category id becomes the item id and the layer starts at 0, which
		// QqRankSongListFragment sends with its first page query.
		mActivity.enter(new QqRankSongListFragment(mActivity, qqPart.getTitle(), String.valueOf(qqPart.getId()), 0, musicType, source));
	}
}
