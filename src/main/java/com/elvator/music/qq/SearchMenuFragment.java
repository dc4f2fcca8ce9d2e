/*
 * Menu of three search sources. Choosing one shows a text input dialog, and a non-empty keyword
 * opens a SearchResultFragment for that source. Each row's string resource id also serves as its
 * command id, and onCmdItemClicked switches on it to pick the SongSource and OLMusicType pair.
 */
package com.elvator.music.qq;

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

final class SearchMenuFragment extends CommonListFragment {
    public SearchMenuFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * Input is checked by TextInputDialog.lengthValidator. Empty text leaves the menu on screen,
     * and the fragment is entered through mActivity.
     */
    private void promptKeyword(final SongSource songSource, final OLMusicType type) {
        TextInputDialog.show(this, "请输入歌曲或歌手关键字", "", TextInputDialog.lengthValidator, new InputDialog.IInputHandler() {
            public final void onInput(String text) {
                if (!Fusion.isEmpty(text)) {
                    mActivity.enter(new SearchResultFragment(mActivity, text, type, songSource));
                }
            }
        });
    }

    /**
     * Rows appear in QQ, Baidu, YC order. The switch matches them by id, so reordering rows needs
     * no change there.
     */
    public final void fillListView(List<DataItem> items) {
        items.add(new CommandItem(R.string.qqmusic, mActivity.getString(R.string.qqmusic)));
        items.add(new CommandItem(R.string.baidumusic, mActivity.getString(R.string.baidumusic)));
        items.add(new CommandItem(R.string.ycmusic, mActivity.getString(R.string.ycmusic)));
    }

    public final void onCmdItemClicked(CommandItem item) {
        switch (item.cmdStrId) {
            case R.string.baidumusic:
                promptKeyword(SongSource.BAIDU_SONG, OLMusicType.BaiduMusicSearch);
                return;
            case R.string.qqmusic:
                promptKeyword(SongSource.QQ_SONG, OLMusicType.QQMusicSearch);
                return;
            case R.string.ycmusic:
                promptKeyword(SongSource.SING_YC_SONG, OLMusicType.YCSingMusicSearch);
                return;
            // Any other command id is ignored.
            default:
                return;
        }
    }

    public final String getPromptText() {
        return "音乐全网搜索主界面";
    }
}
