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
import android.text.TextUtils;
import android.widget.AdapterView;

import com.elvator.common.AppUtils;
import com.elvator.common.ItemListProvider;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.Speaker;
import com.elvator.music.dmlive.PagedSourceQuery;
import com.elvator.music.CacheUtil;
import com.elvator.music.DownloadProvider;
import com.elvator.music.DownloadTask;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.kw.DownloadRequest;
import com.elvator.music.kw.KWSongItem;
import com.elvator.music.kw.KwDownloadLinkRequest;
import com.elvator.music.kw.KwLyricRequest;
import com.elvator.music.kw.KwSession;
import com.elvator.music.qq.MainAllSearchActivity;
import com.elvator.music.source.SongSource;
import com.elvator.music.tv.R;
import com.elvator.support.Fusion;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Options menu for the queue item at "positiontoplay". The menu set depends on the item's type,
 * and the screen acts as the player callback from its resume until another screen takes it.
 */
public class MusicPlayMenu extends MusicCommonListActivity implements PlayerCallback {

    /**
     * setupMenu sets only the field that matches the item's type and leaves the others null. The
     * handlers decide what to do by testing which one is non-null.
     */
    Object currentItem;
    SongItem currentSong;
    KWSongItem currentKwSong;
    BaseItem currentBaseItem;
    LocalSongItem currentLiveItem;

    /**
     * Index into MusicManager's queue, read from the "positiontoplay" extra.
     */
    int playPosition;
    /**
     * 1:下载当前歌曲 2:下载全部歌曲
     */
    int downloadState;
    /**
     * Chosen by setupMenu; menuRefresher builds one list entry per id, in this order.
     */
    int[] activeMenuIds;
    /**
     * 2 for KW items; 3 for SongItem, BaseItem and LocalSongItem; 0 until setupMenu runs.
     * buildSongInfo and the singer search branch on this value.
     */
    int menuType = 0;
    /**
     * Set just before a lyric fetch, so the handler copies the lyric instead of showing it.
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
    int[] pageMenuIds = {R.string.page_jump,R.string.download_this_song, R.string.download_all_songs, R.string.download_all_tracks,
            R.string.share_song_link, R.string.copy_song_link};
    int[] xmlyMenuIds = {R.string.song_info, R.string.download_this_song, R.string.download_all_songs, R.string.download_all_tracks,
            R.string.share_song_link, R.string.copy_song_link, R.string.auto_pause};
    /**
     * 音乐播放中有相应操作项
     */
    int[] liveMenuIds = {R.string.multiple_speed_play, R.string.tobe_ringtone, R.string.delete, R.string.clip, R.string.auto_pause};
    /**
     * 音乐播放界面有相应的操作内容
     */
    int[] liveInfoMenuIds = {R.string.multiple_speed_play, R.string.tobe_ringtone, R.string.delete, R.string.clip, R.string.auto_pause};

    /**
     * 刷新列表
     */
    ItemListProvider menuRefresher = new MusicPlayMenu$1(this);
    /**
     * 主菜单项点击事件
     */
    AdapterView.OnItemClickListener mainItemClickListener = new MusicPlayMenu$3(this);

    /**
     * 定义定时休眠时间点击监听
     */
    AdapterView.OnItemClickListener sleepTimeClickListener = new MusicPlayMenu$4(this);

    /**
     * 定义音质选择项刷新接口
     */
    ItemListProvider qualityRefresher = new MusicPlayMenu$9(this);

    /**
     * 定义音质选择点击事件
     */
    AdapterView.OnItemClickListener qualityClickListener = new MusicPlayMenu$10(this);

    /**
     * 定义异步消息处理
     */
    @SuppressLint("HandlerLeak")
    Handler downloadHandler = new MusicPlayMenu$2(this);
    /**
     * In batch mode (downloadState 2) the "queued" message is spoken once per batch.
     * onActivityResult clears it when a new batch starts.
     */
    private boolean queueToastShown = false;

    /**
     * Runs requestPlayUrl on a worker thread, since Android forbids network use on the UI thread,
     * and waits for its answer. Null on any failure.
     */
    final String fetchPlayUrl(final KWSongItem song) {
        FutureTask<String> task = new FutureTask<String>(() -> requestPlayUrl(song));
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blocking HTTP GET on the calling thread. Returns the value of the "url" line in the
     * plain-text reply, or null on a non-200 status, a missing or non-positive length, no such
     * line, or any exception.
     */
    private String requestPlayUrl(KWSongItem song) {
        KwDownloadLinkRequest request = new KwDownloadLinkRequest(song);
        String url = request.buildUrl(this);
        HttpGet httpUriRequest = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(httpUriRequest);

            if (response.getStatusLine().getStatusCode() == 200) {
                // The body is read only when the server reports a positive Content-Length, and the
                // buffer is sized to exactly that length.
                long length = response.getEntity().getContentLength();
                if (length > 0) {
                    byte[] allBytes = new byte[(int) length];
                    byte[] bytes = new byte[1024];
                    InputStream stream = response.getEntity().getContent();
                    int totalReadLen = 0;
                    int currentReadLen = 0;
                    while ((currentReadLen = stream.read(bytes)) > 0) {
                        System.arraycopy(bytes, 0, allBytes, totalReadLen, currentReadLen);
                        totalReadLen += currentReadLen;
                    }
                    stream.close();

                    String result = new String(allBytes);
                    String[] lines = result.split("\\n|\\r\\n");
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i].startsWith("url=")) {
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
        // Every queue item gets the same quality index. Only KW items that have a quality list use
        // it; other types ignore the position.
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
     * -1 means no quality has been chosen yet, so a KW item that has qualities opens the quality
     * picker.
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
        // Handles three item types. Any other type, such as LocalSongItem, does nothing, and the
        // method always returns true.
        if (item instanceof SongItem) {
            SongItem song = (SongItem) item;
            String downloadUrl = song.getDownloadLink();
            String songName = song.getSongName();
            String ext = song.getFileName();
            // No link is known yet, so it is resolved asynchronously and MusicPlayMenu$7 downloads
            // the result.
            if (Fusion.isEmpty(downloadUrl)) {
                MusicApi.requestPlayUrlAsync(song.getType(), song.getId(), new MusicPlayMenu$7(this, songName, ext));
            } else {
                downloadFile(downloadUrl, songName, ext);
            }
        } else if (item instanceof KWSongItem) {
            KWSongItem song = (KWSongItem) item;
            if (song.getQualitiesSize() == 0) {
                //没有音质列表时直接获取下载链接
                KwDownloadLinkRequest request = new KwDownloadLinkRequest(song);
                Handler handler = downloadHandler;
                KwSession.startFetchWithPrompt(this, request, handler, getString(R.string.getdownloadlink));
            } else if (position != -1) {
                // The request is built from the song after its quality index is set.
                song.setQualityPos(position);
                KwDownloadLinkRequest request = new KwDownloadLinkRequest(song);
                Handler handler = downloadHandler;
                KwSession.startFetchWithPrompt(this, request, handler, getString(R.string.getdownloadlink));
            } else {
                //否则执行选择音质下载
                ListLevelConfig config = new ListLevelConfig(null, qualityClickListener, qualityRefresher, qualityRefresher);
                config.setStrings(getString(R.string.quality_select_w), getString(R.string.quality_select_w) + "请选择您要下载的音乐品质");
                notifyNewLevelEnter(this, config);
            }
        } else if (item instanceof BaseItem) {
            BaseItem song = (BaseItem) item;
            String title = song.getTitle();
            String url = song.getDownloadUrl();
            if (TextUtils.isEmpty(url)) {
                MusicApi.querySourceDetail(song, new MusicPlayMenu$6(this, song, title));
            } else {
                String ext = MediaScanner.getFileExtension(url);
                // Characters not allowed in file names and spaces are stripped from the title:
                // "A/B: C" with ".mp3" becomes "ABC.mp3".
                downloadFile(url, title, title.replaceAll("[\\\\ \\/:*?\"<>|]", "") + ext);
            }
        }
        return true;
    }

    /**
     * Holds the last request built by downloadFile.
     */
    DownloadRequest pendingDownload = null;

    /**
     * Also called from handler callbacks and from the background task in MusicPlayMenu$8. A call
     * made on an inner level (the quality list) goes back to the menu.
     */
    final boolean downloadFile(String url1, String songName, String ext) {
        String packageName = getPackageName();
        pendingDownload = new DownloadRequest(url1, songName, ext, packageName);
        // 用于执行下载操作
        DownloadRequest request = pendingDownload;
        String url = request.getDownloadUrl();
        String savePath = request.getSavePath();
        CacheUtil cache = new CacheUtil(getContentResolver(), savePath);
        DownloadTask task = new DownloadTask(Uri.parse(url));
        task.setTitle(request.getTitle());
        task.setDestination(this, request.getFileName(), savePath);
        Cursor query = this.getContentResolver().query(DownloadProvider.CONTENT_URI, null, "uri=?", new String[]{url}, null);
        // A task is inserted only when DownloadProvider has no row for this URI. A duplicate is
        // skipped but still announced.
        if (query.getCount() == 0) {
            cache.insert(task);
        }
        query.close();
        // State 2 speaks once per batch, state 1 speaks every time, and any other state stays
        // silent.
        if (downloadState == 2 && !queueToastShown) {
            queueToastShown = true;
            Speaker.getInstance().speak("歌曲已加入下载列表");
        } else if (downloadState == 1) {
            Speaker.getInstance().speak("歌曲已加入下载列表");
        }
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        }
        return true;
    }

    /**
     * playUI_Enter false selects the non-info menu variants in setupMenu.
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

        StringBuffer sb = new StringBuffer();
        sb.append("您当前的歌曲信息为：\n\n歌曲名：").append(songName).append("\n歌手名：").append(artist).append("\n歌曲来源：").append(from);
        return sb.toString();
    }

    /**
     * 设置界面入口
     */
    private void setupMenu() {
        InstanceHolder.reset();
        currentSong = null; currentKwSong = null; currentBaseItem = null; currentLiveItem = null; menuType = 0;
        playPosition = getIntent().getIntExtra("positiontoplay", 0);
        // playPosition must be a valid queue index, or get throws.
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
                currentLiveItem = (LocalSongItem) currentItem;
            } else {
                // finish() only schedules closing; the menu selection below still runs.
                finish();
            }
        } else {
            finish();
        }
        // Clears the lyric cached in the keyword slot, so lyrics from a previous song are not
        // reused.
        MusicManager.getInstance().setKeyword((String) null);
        boolean playEnter = getIntent().getBooleanExtra("playUI_Enter", false);
        if (currentSong != null) {
            // XMLY songs use the info set when opened from the player, otherwise the set that
            // starts with page jump.
            if (currentSong.getSongType() == SongSource.XMLY_SONG) {
                activeMenuIds = playEnter ? xmlyMenuIds : pageMenuIds;
            } else {
                activeMenuIds = songMenuIds;
            }
        } else if (currentBaseItem != null) {
            activeMenuIds = baseItemMenuIds;
        } else if (currentLiveItem != null) {
            activeMenuIds = playEnter ? liveInfoMenuIds : liveMenuIds;
        } else {
            // Reached for KW items and whenever no other current field was set.
            activeMenuIds = playEnter ? songInfoMenuIds : kwMenuIds;
        }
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
            // The KW link is fetched over the network right here, before the chooser opens.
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
            // One device model gets the intent directly, without a chooser.
            if (AppUtils.getDeviceModel().equals("GiONEE_W900_GiONEE")) {
                menu.startActivity(i);
            } else {
                menu.startActivity(Intent.createChooser(i, "分享到"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int markSingleDownload(MusicPlayMenu menu) {
        menu.downloadState = 1;
        return 1;
    }

    static void fetchLyrics(MusicPlayMenu menu) {
        // The result arrives in downloadHandler with what == 1 and the KwLyricRequest as obj.
        KwSession.startFetchWithPrompt(menu, new KwLyricRequest(menu.currentKwSong), menu.downloadHandler, menu.getString(R.string.getlyrics));
    }

    static void showSpeedMenu(MusicPlayMenu menu) {
        menu.enter(new MusicPlayMenu$5(menu, menu));
    }

    @Override
    public final void handleRightFling() {
        // Only the main list (level 1) is rebuilt, for example to pick up a changed play state.
        if (mCurrentLevel == 1) {// 在列表层响应
            // 刷新列表
            menuRefresher.doSomethingWithItemList();
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 comes from "download all tracks" (every page) and 3 from "download all
        // songs" (the current queue only).
        if (resultCode == RESULT_OK && (requestCode == 2 || requestCode == 3)) {
            downloadState = 2;
            queueToastShown = false;
            final boolean pageAll = requestCode == 2;
            // KW items go through the quality picker, and MusicPlayMenu$10 applies the chosen
            // quality to the whole queue. A song with no quality list has nothing to pick from, so
            // the queue goes at the first quality.
            if (menuType == 2 && currentKwSong.getQualitiesSize() == 0) {
                downloadAllWithQuality(this, 0);
            } else if (menuType == 2) {
                ListLevelConfig config = new ListLevelConfig(null, qualityClickListener, qualityRefresher, qualityRefresher);
                config.setStrings(getString(R.string.quality_select_w), getString(R.string.quality_select_w) + "请选择您要下载的音乐品质");
                notifyNewLevelEnter(this, config);
            } else if (menuType == 3) {
                ArrayList<Object> songs = MusicManager.getInstance().getQueue();
                if (!Fusion.isEmpty(songs)) {
                    if (currentBaseItem != null) {
                        // BaseItem queues need the live handle; without it nothing is downloaded.
                        PagedSourceQuery query = MusicManager.getInstance().getLiveHandle();
                        final List<Object> allSongs = new ArrayList<Object>();
                        allSongs.addAll(songs);
                        if (query != null) {
                            final String id = query.getSourceId();
                            final int startPage = query.getPage();
                            // Used as the last page, inclusive, by MusicPlayMenu$8.
                            final int endPage = query.getTotal();
                            final Integer layer = query.getLayer();
                            final String method = query.getMethod();
                            AsyncTask<Void, Void, Void> task = new MusicPlayMenu$8(this, allSongs, pageAll, startPage, endPage, id, layer, method);
                            // A fresh cached pool lets the task start without waiting behind other
                            // AsyncTasks on the default executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                //并行执行
                                task.executeOnExecutor(Executors.newCachedThreadPool());
                            } else {
                                task.execute();
                            }
                        }
                    } else {
                        // SongItem queues pass -1, since these items take no quality choice.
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
        // An inner level (quality or sleep list) is popped before the activity itself closes.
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
        if (MusicManager.getInstance().getCallback() == this) {
            MusicManager.getInstance().setCallback(null);// 取消回调
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent1) {
        super.onNewIntent(intent1);
        this.setIntent(intent1);
        // Restarts the level count before setupMenu enters the main menu again.
        mCurrentLevel = 0;
        setupMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume; onDestroy clears it only if no other screen has taken it since.
        MusicManager.getInstance().setCallback(this);// 注册
    }

}
