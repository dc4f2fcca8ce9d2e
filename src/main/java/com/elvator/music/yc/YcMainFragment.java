/*
 * Builds the top menu of this music section and routes each row: the four song-type rows open a
 * QqRankingListFragment filtered by a YcMainType, the playlist row opens PlaylistTypeFragment, and
 * the two search rows ask for text and then open a SearchResultFragment. Every destination uses
 * the SING_YC_SONG source.
 */
package com.elvator.music.yc;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.music.TextInputDialog;
import com.elvator.music.qq.QqRankingListFragment;
import com.elvator.music.qq.SearchResultFragment;
import com.elvator.music.source.SongSource;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.enumrate.YcMainType;
import com.elvator.music.tv.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog.IInputHandler;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.analytics.tracker.ActivityTracker;

import java.util.List;

final class YcMainFragment extends CommonListFragment {
	public YcMainFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<DataItem> items) {
		items.add(new CommandItem(R.string.yc_type_songs, mActivity.getString(R.string.yc_type_songs)));
		items.add(new CommandItem(R.string.fc_type_songs, mActivity.getString(R.string.fc_type_songs)));
		items.add(new CommandItem(R.string.bz_type_songs, mActivity.getString(R.string.bz_type_songs)));
		items.add(new CommandItem(R.string.bd_type_songs, mActivity.getString(R.string.bd_type_songs)));
		items.add(new CommandItem(R.string.gd_type_songs, mActivity.getString(R.string.gd_type_songs)));
		items.add(new CommandItem(R.string.song_search, mActivity.getString(R.string.song_search)));
		items.add(new CommandItem(R.string.bz_search, mActivity.getString(R.string.bz_search)));
	}

	@Override
	public String getPromptText() {
		return "中国原创音乐基地界面";
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		switch (item.cmdStrId) {
		case R.string.song_search:
			// The tracking event is sent as soon as the row is chosen, before any text is entered,
			// so it is sent even when the input later turns out empty.
			ActivityTracker.trackEvent(mActivity, "Music_15");
			TextInputDialog.show(this, "请输入歌曲关键字", "", TextInputDialog.lengthValidator, new IInputHandler() {
				@Override
				public final void onInput(final String input) {
					// Empty input starts no search and leaves the user on this menu; only a
					// non-empty keyword opens the results.
					if (!Fusion.isEmpty(input)) {
						mActivity.enter(new SearchResultFragment(mActivity, input,
								OLMusicType.YCSingMusicSearch, SongSource.SING_YC_SONG));
					}
				}
			});
			break;
		case R.string.bz_search:
			ActivityTracker.trackEvent(mActivity, "Music_16");
			TextInputDialog.show(this, "请输入伴奏名", "", TextInputDialog.lengthValidator, new IInputHandler() {
				@Override
				public final void onInput(final String input) {
					// Same rule as the song search, but the results use the YCSingBanzouSearch
					// type.
					if (!Fusion.isEmpty(input)) {
						mActivity.enter(new SearchResultFragment(mActivity, input,
								OLMusicType.YCSingBanzouSearch, SongSource.SING_YC_SONG));
					}
				}
			});
			break;
		case R.string.yc_type_songs:
			// The four song-type rows share type and source and differ only in the YcMainType
			// passed on.
			mActivity.enter(new QqRankingListFragment(mActivity, OLMusicType.YCSingMusicEnum,
					SongSource.SING_YC_SONG, YcMainType.yc));
			break;
		case R.string.fc_type_songs:
			mActivity.enter(new QqRankingListFragment(mActivity, OLMusicType.YCSingMusicEnum,
					SongSource.SING_YC_SONG, YcMainType.fc));
			break;
		case R.string.bz_type_songs:
			mActivity.enter(new QqRankingListFragment(mActivity, OLMusicType.YCSingMusicEnum,
					SongSource.SING_YC_SONG, YcMainType.bz));
			break;
		case R.string.bd_type_songs:
			mActivity.enter(new QqRankingListFragment(mActivity, OLMusicType.YCSingMusicEnum,
					SongSource.SING_YC_SONG, YcMainType.bd));
			break;
		case R.string.gd_type_songs:
			mActivity.enter(new PlaylistTypeFragment(mActivity));
			break;
		}
	}
}
