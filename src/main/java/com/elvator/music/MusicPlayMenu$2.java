package com.elvator.music;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.elvator.common.ContentDetailView;
import com.elvator.common.Speaker;
import com.elvator.music.kw.KwDownloadLinkRequest;
import com.elvator.music.kw.KwLyricRequest;
import com.elvator.music.tv.R;

/**
 * 定义异步消息处理
 */
final class MusicPlayMenu$2 extends Handler {
    final MusicPlayMenu menu;

    MusicPlayMenu$2(MusicPlayMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void handleMessage(Message msg) {
        // what == 1 means success with the request in obj; any other value speaks the search
        // failure message.
        if (msg.what == 1) {
            if (msg.obj instanceof KwLyricRequest) {
                KwLyricRequest lyricRequest = (KwLyricRequest) msg.obj;
                String lyric = lyricRequest.getLyric();
                // Cached even when null, so look and copy reuse it without fetching again.
                MusicManager.getInstance().setKeyword(lyric);
                if (lyric != null) {
                    // copy_lyc sets this flag to true and look_lyc sets it to false before
                    // fetching.
                    if (menu.copyLyricPending) {
                        MusicPlayMenu.copyToClipboard(menu, "music_lyc", lyric);
                    } else {
                        Intent intent = new Intent(menu, ContentDetailView.class);
                        intent.putExtra("ContentDetail", lyric);
                        intent.putExtra("TextSize", 20);
                        menu.startActivity(intent);
                    }
                } else {
                    Speaker.getInstance().speak("很抱歉，暂时找不到歌词");
                }
            } else if (msg.obj instanceof KwDownloadLinkRequest) {
                KwDownloadLinkRequest request = (KwDownloadLinkRequest) msg.obj;
                String url = request.getDownloadUrl();
                String name = request.getSongItem().getName();
                String filename = request.getSongItem().getFileName();
                // KW links go through the same queueing and announcement path as the other
                // sources.
                menu.downloadFile(url, name, filename);
            }
        } else {
            Speaker.getInstance().speak(menu.getString(R.string.searchfail));
        }
    }
}
