/*
 * Downloads live source items on a background thread: first every item in a given list, then, when
 * pageAll is set, every item on a range of result pages. doInBackground resolves each given item
 * through fetchDetail. It then posts a signed list query for each page from startPage to endPage
 * and resolves each item it gets back the same way. fetchDetail posts a signed detail query and
 * stores the returned URL data on the item. When that yields a download URL, it hands the download
 * to the menu on the UI thread. Sleeps of three seconds between given items and one second between
 * page items space out the requests.
 */
package com.elvator.music;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.post.QueryResponse;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds everything the run needs as final fields, taken from the menu's live query handle when the
 * task is built, so the run does not read the menu's state again except to start downloads.
 */
final class BatchDownloadTask extends AsyncTask<Void, Void, Void> {
    final MusicPlayMenu menu;
    final List allSongs;
    final boolean pageAll;
    final int startPage;
    final int endPage;
    final String id;
    final Integer layer;
    final String method;

    BatchDownloadTask(MusicPlayMenu menu, List<Object> allSongs,
                    boolean pageAll, int startPage, int endPage, String id, Integer layer, String method) {
        super();
        this.menu = menu;
        this.allSongs = allSongs;
        this.pageAll = pageAll;
        this.startPage = startPage;
        this.endPage = endPage;
        this.id = id;
        this.layer = layer;
        this.method = method;
    }

    @Override
    protected Void doInBackground(Void... values) {
        // Any exception ends all remaining work without notice. A page whose reply could not be
        // read is skipped.
        try {
            for (Object item : allSongs) {
                // Every element must be a BaseItem; any other type throws, and through the catch
                // that stops the whole run.
                BaseItem baseItem = (BaseItem) item;
                fetchDetail(baseItem);
                Thread.sleep(3000);
            }
            List<BaseItem> items = null;
            if (pageAll) {
                // Both bounds are included: startPage 2 and endPage 4 query pages 2, 3 and 4,
                // while a start above the end queries none.
                for (int i = startPage; i <= endPage; i++) {
                    HttpRequest request = HttpRequest
                            .post("http://media.example:8080/live/api/querySourceList.do");
                    // One timestamp serves both the signed map and the form, so the signed temp
                    // value equals the one sent.
                    long timestamp = System.currentTimeMillis();
                    // The map holds the same fields as the form below, with layer added to both
                    // only when it is non-null, so the signature from signParams covers exactly
                    // what is sent.
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("temp", String.valueOf(timestamp));
                    data.put("id", id);
                    data.put("page", String.valueOf(i));
                    if (layer != null) {
                        data.put("layer", String.valueOf(layer));
                    }
                    data.put("method", method);
                    request.form("secret_key", MusicApi.signParams(data));
                    request.form("temp", String.valueOf(timestamp));
                    request.form("id", id);
                    request.form("page", String.valueOf(i));
                    if (layer != null) {
                        request.form("layer", String.valueOf(layer));
                    }
                    request.form("method", method);
                    // Reset for each page so that a failed request does not reuse the previous
                    // page's items.
                    items = null;
                    if (request.ok() && request.code() == HttpURLConnection.HTTP_OK) {
                        QueryResponse<BaseItem> response = JSON.parseObject(request.body(),
                                new BatchPageResponseType(this));
                        items = response.getItems();
                        // A failed reply has no items.
                        if (items != null) {
                            for (BaseItem item : items) {
                                // Each item is tagged with the task's method, which fetchDetail
                                // then signs and sends for it.
                                item.setMethod(method);
                            }
                        }
                    }
                    if (items == null) {
                        continue;
                    }
                    for (BaseItem item : items) {
                        fetchDetail(item);
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Posts a signed detail query for one item. On a failed or non-200 request the item's data is
     * set to null, and getDownloadUrl then decides whether anything is downloaded; an empty URL
     * skips the item without any message.
     */
    private void fetchDetail(BaseItem item) {
        HttpRequest request = HttpRequest
                .post("http://media.example:8080/live/api/querySourceDetail.do");
        long timestamp = System.currentTimeMillis();
        Map<String, String> data = new HashMap<String, String>();
        data.put("temp", String.valueOf(timestamp));
        data.put("id", item.getId());
        // requestUrl is signed and sent only when the item has one, in the same way as layer in
        // the page query.
        if (item.getRequestUrl() != null) {
            data.put("requestUrl", item.getRequestUrl());
        }
        data.put("method", item.getMethod());
        request.form("secret_key", MusicApi.signParams(data));
        request.form("temp", String.valueOf(timestamp));
        request.form("id", item.getId());
        if (item.getRequestUrl() != null) {
            request.form("requestUrl", item.getRequestUrl());
        }
        request.form("method", item.getMethod());
        List<LiveUrlData> datas = null;
        if (request.ok() && request.code() == HttpURLConnection.HTTP_OK) {
            QueryResponse<LiveUrlData> response = JSON.parseObject(request.body(),
                    new BatchDetailResponseType(this));
            datas = response.getItems();
        }
        item.setDatas(datas);
        String url = item.getDownloadUrl();
        String title = item.getTitle();
        if (!TextUtils.isEmpty(url)) {
            // The file name is the title with backslash, space, slash, colon, asterisk, question
            // mark, double quote, angle brackets and pipe removed, followed by ext; a title "A/B:
            // C" becomes "ABC" plus ext.
            String ext = MediaScanner.getFileExtension(url);
            // downloadFile speaks and changes list levels, so it runs on the UI thread.
            menu.runOnUiThread(() -> menu.downloadFile(url, title, title.replaceAll("[\\\\ \\/:*?\"<>|]", "") + ext));
        }
    }
}
