package com.elvator.music;

import com.alibaba.fastjson.JSON;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.support.Fusion;

final class MusicPlayMenu$7 extends DataResponseIAsyncPostTask<String> {
    final MusicPlayMenu menu;
    final String songName;
    final String fileName;

    MusicPlayMenu$7(MusicPlayMenu menu, String songName, String fileName) {
        super();
        this.menu = menu;
        this.songName = songName;
        this.fileName = fileName;
    }

    @Override
    public void onJsonParse(String jsonString) {
        response = JSON.parseObject(jsonString, new MusicPlayMenu$7$1(this));
    }

    @Override
    public void onComplete() {
        // An empty or missing URL downloads nothing.
        String url = response.getObject();
        if (!Fusion.isEmpty(url)) {
            menu.downloadFile(url, songName, fileName);
        }
    }

    @Override
    public boolean onFail() {
        return false;
    }
}
