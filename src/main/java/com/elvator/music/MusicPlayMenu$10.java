package com.elvator.music;

import android.view.View;
import android.widget.AdapterView;

import com.elvator.music.kw.KwDownloadLinkRequest;
import com.elvator.music.kw.KwSession;
import com.elvator.music.tv.R;

/**
 * 定义音质选择点击事件
 */
final class MusicPlayMenu$10 implements AdapterView.OnItemClickListener {
    final MusicPlayMenu menu;

    MusicPlayMenu$10(MusicPlayMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position,
                                  long id) {
        // The list position is the quality index. In batch mode it applies to every queue item;
        // otherwise only this song's link is fetched.
        menu.currentKwSong.setQualityPos(position);
        if (menu.downloadState == 2) {
            MusicPlayMenu.downloadAllWithQuality(menu, position);
        } else {
            KwDownloadLinkRequest request = new KwDownloadLinkRequest(menu.currentKwSong);
            KwSession.startFetchWithPrompt(menu, request, menu.downloadHandler,
                    menu.getString(R.string.getdownloadlink));
        }
    }
}
