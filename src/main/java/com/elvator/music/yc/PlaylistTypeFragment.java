/*
 * Lists five playlist categories and opens a QqRankingListFragment for the chosen one, always with
 * the YCSingGdEnum type and the SING_YC_SONG source; the categories differ only in the number
 * passed to that fragment.
 */
package com.elvator.music.yc;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.music.qq.QqRankingListFragment;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.source.SongSource;
import com.elvator.music.tv.R;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public final class PlaylistTypeFragment extends CommonListFragment {
	public PlaylistTypeFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<DataItem> items) {
		items.add(new CommandItem(R.string.gd_fengge_type, mActivity.getString(R.string.gd_fengge_type)));
		items.add(new CommandItem(R.string.gd_qinggan_type, mActivity.getString(R.string.gd_qinggan_type)));
		items.add(new CommandItem(R.string.gd_changjing_type, mActivity.getString(R.string.gd_changjing_type)));
		items.add(new CommandItem(R.string.gd_yuzhong_type, mActivity.getString(R.string.gd_yuzhong_type)));
		items.add(new CommandItem(R.string.gd_qita_type, mActivity.getString(R.string.gd_qita_type)));
	}

	@Override
	public String getPromptText() {
		return "歌单类型界面";
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		// Maps each category row to its own number, 670 to 674 in row order, and enters the new
		// fragment on the hosting activity; a command id not listed here does nothing.
		switch (item.cmdStrId) {
		case R.string.gd_fengge_type:
			mActivity.enter(new QqRankingListFragment(mActivity, 670,
					OLMusicType.YCSingGdEnum, SongSource.SING_YC_SONG));
			break;
		case R.string.gd_qinggan_type:
			mActivity.enter(new QqRankingListFragment(mActivity, 671,
					OLMusicType.YCSingGdEnum, SongSource.SING_YC_SONG));
			break;
		case R.string.gd_changjing_type:
			mActivity.enter(new QqRankingListFragment(mActivity, 672,
					OLMusicType.YCSingGdEnum, SongSource.SING_YC_SONG));
			break;
		case R.string.gd_yuzhong_type:
			mActivity.enter(new QqRankingListFragment(mActivity, 673,
					OLMusicType.YCSingGdEnum, SongSource.SING_YC_SONG));
			break;
		case R.string.gd_qita_type:
			mActivity.enter(new QqRankingListFragment(mActivity, 674,
					OLMusicType.YCSingGdEnum, SongSource.SING_YC_SONG));
			break;
		}
	}

}
