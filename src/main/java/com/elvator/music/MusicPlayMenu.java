/*
 * Shows a voice-driven command list for one entry of the play queue and carries out the chosen
 * command. setupMenu reads the queue index from the intent and sets exactly one typed current-item
 * field and menuType. From these it picks the id set that MenuRefresher turns into list items.
 * Downloads go through downloadItem, which either has a URL already or resolves one
 * asynchronously. Every path ends in downloadFile, which records the download unless its URL is
 * already stored. Bulk downloads start in onActivityResult and use downloadState to choose between
 * per-song and once-per-batch announcements.
 */
package com.elvator.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.AppUtils;
import com.elvator.common.CommandItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.DataItem;
import com.elvator.common.ItemListProvider;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.Preferences;
import com.elvator.common.Speaker;
import com.elvator.music.dmlive.PagedSourceQuery;
import com.elvator.music.CacheUtil;
import com.elvator.music.DownloadProvider;
import com.elvator.music.DownloadTask;
import com.elvator.music.clip.MediaUtils;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.entity.SongItem;
import com.elvator.music.kw.DownloadRequest;
import com.elvator.music.kw.KWSongItem;
import com.elvator.music.kw.KwDownloadLinkRequest;
import com.elvator.music.kw.KwLyricRequest;
import com.elvator.music.kw.KwSession;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.music.qq.MainAllSearchActivity;
import com.elvator.music.source.SongSource;
import com.elvator.music.tv.R;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Options menu for the queue item at "positiontoplay". The menu set depends on the item's type,
 * and the screen acts as the player callback from its resume until another screen takes it.
 */
public class MusicPlayMenu extends MusicCommonListActivity implements PlayerCallback {

    /**
     * The queue entry at playPosition; setupMenu copies it into the one typed field below that
     * matches its class and leaves the other three null.
     */
    Object currentItem;
    SongItem currentSong;
    KWSongItem currentKwSong;
    BaseItem currentBaseItem;
    LocalSongItem currentLocalItem;

    /**
     * Index into the play queue, read from the positiontoplay extra with 0 as the default.
     */
    int playPosition;
    /**
     * 1:下载当前歌曲 2:下载全部歌曲
     */
    int downloadState;
    /**
     * Chosen by setupMenu from the arrays below and read by MenuRefresher on every fill, so
     * changing it takes effect at the next refresh.
     */
    int[] activeMenuIds;
    /**
     * 2 for a KW song, 3 for a SongItem, BaseItem or LocalSongItem, 0 otherwise; buildSongInfo and
     * onActivityResult branch on it.
     */
    int menuType = 0;
    /**
     * Read by KwResultHandler: when true a fetched lyric is copied to the clipboard instead of
     * being opened in a detail screen.
     */
    boolean copyLyricPending = false;
    /**
     * 这是酷我音乐的菜单项
     */
    int[] kwMenuIds = {R.string.download_this_song, R.string.download_all_songs,
            R.string.share_song_link, R.string.copy_song_link, R.string.look_all_song_by_singer,
            R.string.look_lyc, R.string.copy_lyc};

    /**
     * 这是酷我在线音乐中播放界面的查看歌曲信息菜单项
     */
    int[] songInfoMenuIds = {R.string.song_info, R.string.download_this_song, R.string.download_all_songs,
            R.string.share_song_link, R.string.copy_song_link, R.string.look_all_song_by_singer,
            R.string.look_lyc, R.string.copy_lyc, R.string.auto_pause};

    int[] singerMenuIds = {R.string.download_this_song, R.string.download_all_songs,
            R.string.share_song_link, R.string.copy_song_link, R.string.look_all_song_by_singer};

    int[] songMenuIds = {R.string.song_info, R.string.download_this_song, R.string.download_all_songs,
            R.string.share_song_link, R.string.copy_song_link, R.string.look_all_song_by_singer,
            R.string.auto_pause};

    int[] downloadMenuIds = {R.string.download_this_song, R.string.download_all_songs,
            R.string.share_song_link, R.string.copy_song_link};
    int[] baseItemMenuIds = {R.string.song_info, R.string.download_this_song, R.string.download_all_songs,
            R.string.share_song_link, R.string.copy_song_link, R.string.auto_pause};
    /**
     * Used for XMLY songs when the menu is not entered from the player screen; unlike xmlyMenuIds
     * it offers page_jump and has no song_info or auto_pause entry.
     */
    int[] pageMenuIds = {R.string.page_jump,R.string.download_this_song, R.string.download_all_songs, R.string.download_all_tracks,
            R.string.share_song_link, R.string.copy_song_link};
    int[] xmlyMenuIds = {R.string.song_info, R.string.download_this_song, R.string.download_all_songs, R.string.download_all_tracks,
            R.string.share_song_link, R.string.copy_song_link, R.string.auto_pause};
    /**
     * 音乐播放中有相应操作项
     */
    int[] localMenuIds = {R.string.multiple_speed_play, R.string.tobe_ringtone, R.string.delete, R.string.clip, R.string.auto_pause};
    /**
     * 音乐播放界面有相应的操作内容
     */
    int[] localInfoMenuIds = {R.string.multiple_speed_play, R.string.tobe_ringtone, R.string.delete, R.string.clip, R.string.auto_pause};

    /**
     * 刷新列表
     */
    ItemListProvider menuRefresher = new MenuRefresher(this);
    /**
     * 主菜单项点击事件
     */
    AdapterView.OnItemClickListener mainItemClickListener = new PlayMenuItemClickListener(this);

    /**
     * 定义定时休眠时间点击监听
     */
    AdapterView.OnItemClickListener sleepTimeClickListener = new SleepTimeClickListener(this);

    /**
     * 定义音质选择项刷新接口
     */
    ItemListProvider qualityRefresher = new QualityRefresher(this);

    /**
     * 定义音质选择点击事件
     */
    AdapterView.OnItemClickListener qualityClickListener = new QualityClickListener(this);

    /**
     * 定义异步消息处理
     */
    @SuppressLint("HandlerLeak")
    Handler downloadHandler = new KwResultHandler(this);
    /**
     * Makes a bulk download speak its queued message only once; onActivityResult clears it at the
     * start of each batch.
     */
    private boolean queueToastShown = false;

    /**
     * Runs requestPlayUrl on a worker thread, since Android forbids network use on the UI thread,
     * and waits for its answer. Null on any failure.
     */
    final String fetchPlayUrl(final KWSongItem song) {
        // get blocks the calling thread until the worker finishes; an exception thrown inside
        // requestPlayUrl comes back wrapped and becomes null here.
        FutureTask<String> task = new FutureTask<String>(() -> requestPlayUrl(song));
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches the link text for a KW song and returns the value of its first line that starts with
     * "url=". It gives null on a non-200 status, an unknown or zero content length, no such line,
     * or any exception. A line "url=" alone gives an empty string.
     */
    private String requestPlayUrl(KWSongItem song) {
        KwDownloadLinkRequest request = new KwDownloadLinkRequest(song);
        String url = request.buildUrl(this);
        HttpGet httpUriRequest = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(httpUriRequest);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                long length = response.getEntity().getContentLength();
                // A missing Content-Length is reported as -1, so only a body of declared positive
                // size is read.
                if (length > 0) {
                    byte[] allBytes = new byte[(int) length];
                    byte[] bytes = new byte[1024];
                    InputStream stream = response.getEntity().getContent();
                    int totalReadLen = 0;
                    int currentReadLen = 0;
                    // Reads in 1024-byte chunks into a buffer sized from the header; a body longer
                    // than the declared length makes arraycopy throw, and the catch turns that
                    // into null.
                    while ((currentReadLen = stream.read(bytes)) > 0) {
                        System.arraycopy(bytes, 0, allBytes, totalReadLen, currentReadLen);
                        totalReadLen += currentReadLen;
                    }
                    stream.close();

                    // Decodes with the platform default charset.
                    String result = new String(allBytes);
                    // Handles both LF and CRLF endings: at a CR the first alternative fails and
                    // the second consumes CR and LF together.
                    String[] lines = result.split("\\n|\\r\\n");
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i].startsWith("url=")) {
                            // The limit of 2 keeps any further "=" in the value: "url=a=b" gives
                            // "a=b".
                            String[] allValues = lines[i].split("=", 2);
                            if (allValues.length > 1) {
                                return allValues[1];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return, so the client's connections are
            // always released.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }


    public static void open(Activity activity, int playPosition) {
        launch(activity, playPosition);
    }

    /**
     * 以指定音质下载播放队列中的全部项目
     */
    static void downloadAllWithQuality(MusicPlayMenu menu, int position) {
        // Only KW songs that have a quality list use position; other entry types ignore it, and KW
        // songs without qualities fetch their link directly.
        for (Object obj : MusicManager.getInstance().getQueue()) {
            menu.downloadItem(obj, position);
        }
    }

    /**
     * 搜索该歌手的所有歌曲
     */
    static void searchBySinger(MusicPlayMenu menu, String keyword) {
        Intent intent = new Intent(menu, MainAllSearchActivity.class);
        intent.putExtra("isSearchResult", true);
        intent.putExtra("keyword", keyword);
        menu.startActivity(intent);
    }

    static void copyToClipboard(MusicPlayMenu menu, String label, String text) {
        ClipboardManager cmb = (ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText(label, text));
        Speaker.getInstance().speak("已复制");
    }

    /**
     * Passing -1 means no quality chosen yet, so a KW song with qualities opens the quality picker
     * instead of downloading.
     */
    static boolean downloadSingle(MusicPlayMenu menu, Object item) {
        return menu.downloadItem(item, -1);
    }

    /**
     * 下载指定项目
     *
     * @param item     指定的项目
     * @param position 音质序号，-1 表示未选择
     */
    private boolean downloadItem(Object item, int position) {
        if (item instanceof SongItem) {
            SongItem song = (SongItem) item;
            String downloadUrl = song.getDownloadLink();
            String songName = song.getSongName();
            // getFileName supplies the whole third argument of downloadFile, the saved file name.
            String ext = song.getFileName();
            // No link is known yet, so it is resolved asynchronously and PlayUrlDownloadTask downloads
            // the result.
            if (Fusion.isEmpty(downloadUrl)) {
                MusicApi.requestPlayUrlAsync(song.getType(), song.getId(), new PlayUrlDownloadTask(this, songName, ext));
            } else {
                downloadFile(downloadUrl, songName, ext);
            }
        } else if (item instanceof KWSongItem) {
            KWSongItem song = (KWSongItem) item;
            if (song.getQualitiesSize() == 0) {
                //没有音质列表时直接获取下载链接
                KwDownloadLinkRequest request = new KwDownloadLinkRequest(song);
                KwSession.startFetchWithPrompt(this, request, downloadHandler, getString(R.string.getdownloadlink));
            } else if (position != -1) {
                // The chosen quality is set on the song before the request is built from it.
                song.setQualityPos(position);
                KwDownloadLinkRequest request = new KwDownloadLinkRequest(song);
                KwSession.startFetchWithPrompt(this, request, downloadHandler, getString(R.string.getdownloadlink));
            } else {
                //否则执行选择音质下载
                ListLevelConfig config = new ListLevelConfig(null, qualityClickListener, qualityRefresher, qualityRefresher);
                config.setStrings(getString(R.string.quality_select_w), getString(R.string.quality_select_w) + "请选择您要下载的音乐品质");
                // The quality list becomes a new level; QualityClickListener continues the
                // download once a quality is picked.
                notifyNewLevelEnter(this, config);
            }
        } else if (item instanceof BaseItem) {
            BaseItem song = (BaseItem) item;
            String title = song.getTitle();
            String url = song.getDownloadUrl();
            if (TextUtils.isEmpty(url)) {
                // With no URL yet, the detail query runs first and DetailDownloadTask downloads
                // whatever URL its reply provides.
                MusicApi.querySourceDetail(song, new DetailDownloadTask(this, song, title));
            } else {
                String ext = MediaScanner.getFileExtension(url);
                downloadFile(url, title, title.replaceAll("[\\\\ \\/:*?\"<>|]", "") + ext);
            }
        }
        return true;
    }

    /**
     * The request last built by downloadFile; each call replaces it.
     */
    DownloadRequest pendingDownload = null;

    /**
     * Also called from handler callbacks and from the background task in BatchDownloadTask. A call
     * made on an inner level (the quality list) goes back to the menu.
     */
    final boolean downloadFile(String downloadUrl, String songName, String ext) {
        String packageName = getPackageName();
        pendingDownload = new DownloadRequest(downloadUrl, songName, ext, packageName);
        // 用于执行下载操作
        DownloadRequest request = pendingDownload;
        String url = request.getDownloadUrl();
        String savePath = request.getSavePath();
        CacheUtil cache = new CacheUtil(getContentResolver(), savePath);
        DownloadTask task = new DownloadTask(Uri.parse(url));
        task.setTitle(request.getTitle());
        task.setDestination(this, request.getFileName(), savePath);
        // The URL is the duplicate key: a row with the same uri in DownloadProvider means no new
        // task is inserted.
        Cursor query = this.getContentResolver().query(DownloadProvider.CONTENT_URI, null, "uri=?", new String[]{url}, null);
        if (query.getCount() == 0) {
            cache.insert(task);
        }
        query.close();
        // downloadState 2 (bulk) speaks once per batch, 1 (single) speaks on every call, and any
        // other value, such as the initial 0, stays silent.
        if (downloadState == 2 && !queueToastShown) {
            queueToastShown = true;
            Speaker.getInstance().speak("歌曲已加入下载列表");
        } else if (downloadState == 1) {
            Speaker.getInstance().speak("歌曲已加入下载列表");
        }
        // After a download chosen from the quality list, control returns to the menu level.
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        }
        return true;
    }

    /**
     * playUI_Enter is false here, so setupMenu picks the set meant for entry from outside the
     * player screen.
     */
    public static void launch(Activity context, int playPosition) {
        Intent intent = new Intent(context, MusicPlayMenu.class);
        intent.putExtra("positiontoplay", playPosition);
        intent.putExtra("playUI_Enter", false);
        context.startActivity(intent);
    }

    /**
     * 生成当前歌曲的信息文本，无法获得时返回 null
     */
    static String buildSongInfo(MusicPlayMenu menu) {
        String songName;
        String artist;
        String from;
        if (menu.menuType == 3 && menu.currentSong != null) {
            songName = menu.currentSong.getSongName();
            artist = menu.currentSong.getSinger();
            from = menu.currentSong.getSongType().getLabel();
        } else if (menu.menuType == 3 && (menu.currentBaseItem != null)) {
            String title = menu.currentBaseItem.getTitle();
            StringBuffer sb = new StringBuffer();
            sb.append("您当前的歌曲信息为：\n\n歌曲名：").append(title);
            if (!TextUtils.isEmpty(menu.currentBaseItem.getDesc())) {
                sb.append("\n状态：").append(menu.currentBaseItem.getDesc());
            }
            sb.append("\n歌曲来源：").append("酷狗音乐");
            return sb.toString();
        } else if (menu.menuType == 2 && (menu.currentKwSong != null)) {
            songName = menu.currentKwSong.getName();
            artist = menu.currentKwSong.getArtist();
            from = "酷我音乐";
        } else {
            return null;
        }

        // Shared by the SongItem and KW branches, which only set the three fields; the BaseItem
        // branch returns its own text above.
        StringBuffer sb = new StringBuffer();
        sb.append("您当前的歌曲信息为：\n\n歌曲名：").append(songName).append("\n歌手名：").append(artist).append("\n歌曲来源：").append(from);
        return sb.toString();
    }

    /**
     * 设置界面入口
     */
    private void setupMenu() {
        InstanceHolder.reset();
        currentSong = null; currentKwSong = null; currentBaseItem = null; currentLocalItem = null; menuType = 0;
        playPosition = getIntent().getIntExtra("positiontoplay", 0);
        // playPosition must lie inside the queue; an index outside it makes the list throw.
        currentItem = MusicManager.getInstance().getQueue().get(playPosition);
        if (currentItem != null) {
            if (currentItem instanceof SongItem) {
                menuType = 3;
                currentSong = (SongItem) currentItem;
            } else if (currentItem instanceof KWSongItem) {
                menuType = 2;
                currentKwSong = (KWSongItem) currentItem;
            } else if (currentItem instanceof BaseItem) {
                menuType = 3;
                currentBaseItem = (BaseItem) currentItem;
            } else if (currentItem instanceof LocalSongItem) {
                menuType = 3;
                currentLocalItem = (LocalSongItem) currentItem;
            } else {
                // finish() does not end this method; with every typed field still null, the set
                // selection below falls through to its last branch.
                finish();
            }
        } else {
            finish();
        }
        // Clears the cached lyric, so lyrics from a previous song are not
        // reused.
        MusicManager.getInstance().setLyric(null);
        boolean playEnter = getIntent().getBooleanExtra("playUI_Enter", false);
        // Selection order: SongItem (XMLY or other), then BaseItem, then local item, and otherwise
        // a KW song. playUI_Enter switches between the player-screen and outside sets where two
        // exist.
        if (currentSong != null) {
            if (currentSong.getSongType() == SongSource.XMLY_SONG) {
                activeMenuIds = playEnter ? xmlyMenuIds : pageMenuIds;
            } else {
                activeMenuIds = songMenuIds;
            }
        } else if (currentBaseItem != null) {
            activeMenuIds = baseItemMenuIds;
        } else if (currentLocalItem != null) {
            activeMenuIds = playEnter ? localInfoMenuIds : localMenuIds;
        } else {
            activeMenuIds = playEnter ? songInfoMenuIds : kwMenuIds;
        }
        // The same refresher serves as both providers of this level.
        ListLevelConfig config = new ListLevelConfig(null, mainItemClickListener, menuRefresher, menuRefresher);
        config.setStrings(getString(R.string.musicoperateview), getString(R.string.musicoperateview) + "，该界面是个列表界面,包含试听和下载,查看歌词3个选项，选中并点击，试听、下载歌曲或查看歌词");
        notifyNewLevelEnter(this, config);
    }

    /**
     * 分享当前歌曲的链接
     */
    static void shareSong(MusicPlayMenu menu) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain"); // 纯文本
        i.putExtra(Intent.EXTRA_SUBJECT, "分享");
        String name = null;
        String url = null;
        if (menu.currentSong != null) {
            name = menu.currentSong.getSongName();
            url = menu.currentSong.getDownloadLink();
        } else if (menu.currentBaseItem != null) {
            name = menu.currentBaseItem.getTitle();
            url = menu.currentBaseItem.getDownloadUrl();
        } else if (menu.currentKwSong != null && menu.currentKwSong.getRes() != null) {
            name = menu.currentKwSong.getName();
            url = menu.fetchPlayUrl(menu.currentKwSong);
        }
        // Without a link there is nothing to share.
        if (url == null) {
            Speaker.getInstance().speak("分享失败，获取不到链接");
            return;
        }
        i.putExtra(Intent.EXTRA_TEXT, "一首" + name + "送给你，希望你会喜欢。" + url);
        try {
            // This one device model gets the send intent directly; every other model gets a
            // chooser. Failures to start either are only logged.
            if (AppUtils.getDeviceModel().equals("GiONEE_W900_GiONEE")) {
                menu.startActivity(i);
            } else {
                menu.startActivity(Intent.createChooser(i, "分享到"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the next downloads as single ones, so downloadFile speaks for each; it returns 1 in
     * every case.
     */
    static int markSingleDownload(MusicPlayMenu menu) {
        menu.downloadState = 1;
        return 1;
    }

    static void fetchLyrics(MusicPlayMenu menu) {
        // The result reaches KwResultHandler as a KwLyricRequest.
        KwSession.startFetchWithPrompt(menu, new KwLyricRequest(menu.currentKwSong), menu.downloadHandler, menu.getString(R.string.getlyrics));
    }

    static void showSpeedMenu(MusicPlayMenu menu) {
        menu.enter(new SpeedListPage(menu, menu));
    }

    @Override
    public final void handleRightFling() {
        // Inner levels such as the quality list are not rebuilt by this gesture.
        if (mCurrentLevel == 1) {// 在列表层响应
            // 刷新列表
            menuRefresher.fillItemList();
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && (requestCode == 2 || requestCode == 3)) {
            downloadState = 2;
            queueToastShown = false;
            final boolean pageAll = requestCode == 2;
            // KW items go through the quality picker, and QualityClickListener applies the chosen
            // quality to the whole queue. A song with no quality list has nothing to pick from, so
            // the queue goes at the first quality.
            if (menuType == 2 && currentKwSong.getQualitiesSize() == 0) {
                // Position 0 matters only for queued KW songs that do have qualities.
                downloadAllWithQuality(this, 0);
            } else if (menuType == 2) {
                ListLevelConfig config = new ListLevelConfig(null, qualityClickListener, qualityRefresher, qualityRefresher);
                config.setStrings(getString(R.string.quality_select_w), getString(R.string.quality_select_w) + "请选择您要下载的音乐品质");
                notifyNewLevelEnter(this, config);
            } else if (menuType == 3) {
                ArrayList<Object> songs = MusicManager.getInstance().getQueue();
                if (!Fusion.isEmpty(songs)) {
                    // When the current entry is a BaseItem, the batch goes through
                    // BatchDownloadTask, and only when a live query handle exists; without one
                    // nothing is downloaded. Other type-3 entries go one by one through
                    // downloadItem.
                    if (currentBaseItem != null) {
                        PagedSourceQuery query = MusicManager.getInstance().getLiveHandle();
                        // The task iterates this copy, so later changes to the queue cannot
                        // disturb its loop.
                        final List<Object> allSongs = new ArrayList<Object>();
                        allSongs.addAll(songs);
                        if (query != null) {
                            final String id = query.getSourceId();
                            final int startPage = query.getPage();
                            // Used as the last page, inclusive, by BatchDownloadTask.
                            final int endPage = query.getTotal();
                            final Integer layer = query.getLayer();
                            final String method = query.getMethod();
                            AsyncTask<Void, Void, Void> task = new BatchDownloadTask(this, allSongs, pageAll, startPage, endPage, id, layer, method);
                            // A fresh cached pool keeps this long, sleeping task from waiting
                            // behind other AsyncTasks on the default serial executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                //并行执行
                                task.executeOnExecutor(Executors.newCachedThreadPool());
                            } else {
                                task.execute();
                            }
                        }
                    } else {
                        for (Object obj : songs) {
                            downloadItem(obj, -1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Inside the quality list, back returns one level instead of closing the screen.
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMenu();
    }

    @Override
    protected void onDestroy() {
        // Another screen may have registered itself since this one resumed, and that registration
        // must not be cleared.
        if (MusicManager.getInstance().getCallback() == this) {
            MusicManager.getInstance().setCallback(null);// 取消回调
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        // The level count is reset before setupMenu so the rebuilt menu starts from the first
        // level again instead of stacking on the old levels.
        mCurrentLevel = 0;
        setupMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume; onDestroy clears it only if no other screen has taken it since.
        MusicManager.getInstance().setCallback(this);// 注册
    }

    /**
     * 刷新列表
     */
    static final class MenuRefresher implements ItemListProvider {
        final MusicPlayMenu menu;

        MenuRefresher(MusicPlayMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void fillItemList() {
            menu.mItemList.clear();
            PlaybackController controller = MusicManager.getInstance().getController();
            MusicSource nowPlaying = null;
            if (controller != null) {
                nowPlaying = controller.getCurrentSong();
                if (nowPlaying != null) {
                    // The play-state entry appears only when a controller and a current song exist.
                    menu.mItemList.add(new CommandItem(R.string.switch_playstate, controller
                            .isPlaying() ? "暂停" : "继续播放", nowPlaying.getTitle()));
                }
            }

            for (int cmdStrId : menu.activeMenuIds) {
                CommandItem item = new CommandItem(cmdStrId, menu.getString(cmdStrId));
                switch (item.cmdStrId) {
                    // Clip appears only in the local-item sets, where currentLocalItem is set. It is
                    // hidden when the file has no audio track other than AAC.
                    case R.string.clip:
                        String path = menu.currentLocalItem.path;
                        if (!MediaUtils.hasNonAacAudioTrack(path)) {
                            continue;
                        }
                        break;
                    case R.string.multiple_speed_play:
                        // Speed control needs API level 23 (M) or later; on older devices the
                        // entry is left out.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int scaleIndex = Preferences.getInstance().getInt("Music_PlaySpeed", 0);
                            // A stored index outside the speed list falls back to 0: with 5
                            // speeds, a stored 7 shows the first speed's label.
                            if (scaleIndex < 0 || scaleIndex >= PlaybackSpeed.values().length) scaleIndex = 0;
                            item.cmdDes = PlaybackSpeed.values()[scaleIndex].getLabel();
                        } else {
                            continue;
                        }
                        break;
                    case R.string.auto_pause:
                        int sleepIndex = Preferences.getInstance().getInt("Music_AutoSleep", 0);
                        // The same fallback applies to the sleep index: out-of-range values show
                        // the first label.
                        if (sleepIndex < 0 || sleepIndex >= MusicPlayService.SLEEP_LABELS.length) sleepIndex = 0;
                        item.cmdDes = menu.getString(MusicPlayService.SLEEP_LABELS[sleepIndex]);
                        break;
                }
                menu.mItemList.add(item);
            }
            // The player UI entry is appended last, only while playing.
            if (nowPlaying != null && controller.isPlaying()) {
                menu.mItemList.add(new CommandItem(R.string.musicui, "进入播放界面"));
            }
        }
    }

    /**
     * 定义异步消息处理
     */
    static final class KwResultHandler extends Handler {
        /**
         * Created in the activity's field initializer, so the handler uses the looper of the
         * thread that builds the activity, and its callbacks, downloadFile included, run there.
         */
        final MusicPlayMenu menu;

        KwResultHandler(MusicPlayMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.obj instanceof KwLyricRequest) {
                    KwLyricRequest lyricRequest = (KwLyricRequest) msg.obj;
                    String lyric = lyricRequest.getLyric();
                    // Cached even when null, which replaces any earlier lyric.
                    MusicManager.getInstance().setLyric(lyric);
                    if (lyric != null) {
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
                    // Name and file name come from the request's own song, not from currentKwSong.
                    String name = request.getSongItem().getName();
                    String filename = request.getSongItem().getFileName();
                    menu.downloadFile(url, name, filename);
                }
            } else {
                Speaker.getInstance().speak(menu.getString(R.string.searchfail));
            }
        }
    }

    /**
     * 定义定时休眠时间点击监听
     */
    static final class SleepTimeClickListener implements AdapterView.OnItemClickListener {
        final MusicPlayMenu menu;

        SleepTimeClickListener(MusicPlayMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position,
                                      long id) {
            // The position is stored as the index that MenuRefresher reads into SLEEP_LABELS.
            Preferences.getInstance().put("Music_AutoSleep",
                    position);
            if (MusicManager.getInstance().getController() != null
                    && MusicManager.getInstance().getController().isPlaying()) {
                // While playing, the sleep countdown restarts with the new time.
                MusicManager.getInstance().getController().restartSleepTimer();
            }
            Preferences.getInstance().save();
            Speaker.getInstance().speak("定时关闭设置成功");
            menu.finish();
        }
    }

    /**
     * Lists every PlaybackSpeed value; a list position equals its index in values(), which is what
     * is stored as Music_PlaySpeed and read back by MenuRefresher.
     */
    static final class SpeedListPage extends CommonListFragment {
        final MusicPlayMenu menu;

        SpeedListPage(MusicPlayMenu menu, CommonListActivity activity) {
            super(activity);
            this.menu = menu;
        }

        @Override
        public String getPromptText() {
            return "倍数选择";
        }

        @Override
        public void fillListView(List<DataItem> itemList) {
            PlaybackSpeed[] scales = PlaybackSpeed.values();
            for (int i = 0; i < scales.length; i++) {
                // The item's cmdStrId holds the index i, not a string resource id;
                // onCmdItemClicked reads it back as that index.
                itemList.add(new CommandItem(i, scales[i].getLabel()));
            }
        }

        @Override
        public void onCmdItemClicked(CommandItem item) {

            int newScale = item.cmdStrId;
            Preferences.getInstance().put("Music_PlaySpeed",
                    newScale);
            Preferences.getInstance().save();
            Fusion.syncForceTTS("设置成功!");

            // The new speed is applied at once only when a controller exists; otherwise it is only
            // stored.
            if (MusicManager.getInstance().getController() != null) {
                MusicManager.getInstance().getController()
                        .reapplySpeed();
            }

            this.menu.finish();
        }
    }

    /**
     * Completes a download for a BaseItem that had no URL: onJsonParse builds the response, and
     * onComplete stores the URL data on the item. A download starts only if that data gives a
     * non-empty URL, using the same name cleaning as downloadItem.
     */
    static final class DetailDownloadTask extends QueryResponseIAsyncPostTask<LiveUrlData> {
        final MusicPlayMenu menu;
        final BaseItem item;
        final String title;

        DetailDownloadTask(MusicPlayMenu menu, BaseItem item, String title) {
            super();
            this.menu = menu;
            this.item = item;
            this.title = title;
        }

        @Override
        public void onComplete() {
            item.setDatas(response.getItems());
            String url = item.getDownloadUrl();
            if (!TextUtils.isEmpty(url)) {
                String ext = MediaScanner.getFileExtension(url);
                menu.downloadFile(url, title, title.replaceAll("[\\\\ \\/:*?\"<>|]", "") + ext);
            }
        }

        @Override
        public void onJsonParse(String jsonString) {
            // The TypeReference subclass keeps the full generic type for fastjson, so the items
            // parse as LiveUrlData.
            response = JSON.parseObject(jsonString, new DetailResponseType(this));
        }
    }

    static final class DetailResponseType extends TypeReference<QueryResponse<LiveUrlData>> {
        final DetailDownloadTask owner;

        DetailResponseType(DetailDownloadTask owner) {
            super();
            this.owner = owner;
        }
    }

    /**
     * Carries the song name and file name from downloadItem until the play URL arrives, then
     * downloads only when that URL is non-empty.
     */
    static final class PlayUrlDownloadTask extends DataResponseIAsyncPostTask<String> {
        final MusicPlayMenu menu;
        final String songName;
        final String fileName;

        PlayUrlDownloadTask(MusicPlayMenu menu, String songName, String fileName) {
            super();
            this.menu = menu;
            this.songName = songName;
            this.fileName = fileName;
        }

        @Override
        public void onJsonParse(String jsonString) {
            response = JSON.parseObject(jsonString, new PlayUrlResponseType(this));
        }

        @Override
        public void onComplete() {
            // getObject holds the parsed URL; an empty or missing one ends without a download or
            // any spoken message.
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

    /**
     * Gives fastjson the full type DataResponse of String for the play-URL reply.
     */
    static final class PlayUrlResponseType extends TypeReference<DataResponse<String>> {
        final PlayUrlDownloadTask owner;

        PlayUrlResponseType(PlayUrlDownloadTask owner) {
            super();
            this.owner = owner;
        }
    }

    /**
     * 定义音质选择项刷新接口
     */
    static final class QualityRefresher implements ItemListProvider {
        final MusicPlayMenu menu;

        QualityRefresher(MusicPlayMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void fillItemList() {
            menu.mItemList.clear();
            // Entries are the current KW song's qualities, so a list position is the quality index
            // used by QualityClickListener.
            menu.mItemList.addAll(menu.currentKwSong.getQualities());
        }
    }

    /**
     * 定义音质选择点击事件
     */
    static final class QualityClickListener implements AdapterView.OnItemClickListener {
        final MusicPlayMenu menu;

        QualityClickListener(MusicPlayMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position,
                                      long id) {
            // The position is stored on the current song even in bulk mode; downloadAllWithQuality
            // then applies the same position to every queued KW song through downloadItem.
            menu.currentKwSong.setQualityPos(position);
            // downloadState 2 is set only by onActivityResult, so a picker opened for a single
            // download fetches just the current song's link.
            if (menu.downloadState == 2) {
                MusicPlayMenu.downloadAllWithQuality(menu, position);
            } else {
                KwDownloadLinkRequest request = new KwDownloadLinkRequest(menu.currentKwSong);
                KwSession.startFetchWithPrompt(menu, request, menu.downloadHandler,
                        menu.getString(R.string.getdownloadlink));
            }
        }
    }
}
