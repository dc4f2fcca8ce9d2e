package com.elvator.music;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.post.QueryResponseIAsyncPostTask;

final class MusicPlayMenu$6 extends QueryResponseIAsyncPostTask<LiveUrlData> {
    final MusicPlayMenu menu;
    final BaseItem item;
    final String title;

    MusicPlayMenu$6(MusicPlayMenu menu, BaseItem item, String title) {
        super();
        this.menu = menu;
        this.item = item;
        this.title = title;
    }

    @Override
    public void onComplete() {
        // The detail data supplies the download URL. If it is still empty afterwards, nothing
        // happens.
        item.setDatas(response.getItems());
        String url = item.getDownloadUrl();
        if (!TextUtils.isEmpty(url)) {
            String ext = MediaScanner.getFileExtension(url);
            // Same file-name stripping as downloadItem.
            menu.downloadFile(url, title, title.replaceAll("[\\\\ \\/:*?\"<>|]", "") + ext);
        }
    }

    @Override
    public void onJsonParse(String jsonString) {
        response = JSON.parseObject(jsonString, new MusicPlayMenu$6$1(this));
    }
}
