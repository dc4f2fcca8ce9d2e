/*
 * Root menu of the QQ music screens: it lists two command items and, on click, either opens the
 * ranking list fragment or asks for a keyword and opens a search result fragment with it.
 */
package com.elvator.music.qq;

import com.stats.tracker.ActivityTracker;
import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.music.TextInputDialog;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.source.SongSource;
import com.elvator.music.tv.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * QQ音乐主界面
 */
final class QqMusicMenuFragment extends CommonListFragment {

	public QqMusicMenuFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public final String getPromptText() {
		return "QQ音乐主界面";
	}

	@Override
	public final void fillListView(List<DataItem> list) {
		// Each item's command id is its string resource id, which is the value onCmdItemClicked
		// switches on; the label is that same resource's text.
		list.add(new CommandItem(R.string.ranking_list, mActivity.getString(R.string.ranking_list)));
		list.add(new CommandItem(R.string.song_search, mActivity.getString(R.string.song_search)));
	}

	@Override
	public final void onCmdItemClicked(CommandItem cmdItem) {
		switch (cmdItem.cmdStrId) {
		case R.string.ranking_list:
			mActivity.enter(new QqRankingListFragment(mActivity, OLMusicType.QQMusicEnum, SongSource.QQ_SONG));
			break;
		case R.string.song_search:
			ActivityTracker.trackEvent(mActivity, "Music_11");
			TextInputDialog.show(this, "请输入歌曲或歌手关键字", "", TextInputDialog.lengthValidator, new InputDialog.IInputHandler() {
				@Override
				public final void onInput(String input) {
					// Empty input opens no search, so the user stays on this menu.
					if (!Fusion.isEmpty(input))
						mActivity.enter(new SearchResultFragment(mActivity, input, OLMusicType.QQMusicSearch, SongSource.QQ_SONG));
				}
			});
			break;
		default:
			break;
		}
	}

}
