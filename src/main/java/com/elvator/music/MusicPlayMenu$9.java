package com.elvator.music;

import com.elvator.common.ItemListProvider;

/**
 * 定义音质选择项刷新接口
 */
final class MusicPlayMenu$9 implements ItemListProvider {
    final MusicPlayMenu menu;

    MusicPlayMenu$9(MusicPlayMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void doSomethingWithItemList() {
        menu.mItemList.clear();
        // Entries are the current KW song's qualities, so a list position is the quality index
        // used by MusicPlayMenu$10.
        menu.mItemList.addAll(menu.currentKwSong.getQualities());
    }
}
