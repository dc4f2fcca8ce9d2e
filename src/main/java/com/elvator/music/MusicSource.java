/*
 * Wraps one playable item: the constructor sorts it by runtime class into a numeric type, marks
 * whether it is a network song and records its URL, and getTitle and getArtist switch on that
 * type. For network songs, startDownload hands the instance to one MusicDownloadTask. The
 * package-level static helpers take a source argument to set its shared flags and to work out
 * content length, file name, cache directory and free space. stop() sets stopped and clears the
 * listener, after which checkStopped throws.
 */
package com.elvator.music;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvator.common.AppUtils;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.kw.KWSongItem;
import com.elvator.storage.StorageUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public final class MusicSource {
    /**
     * Captures the name after "attachment;" with optional quotes, so 'attachment;
     * filename="a.mp3"' and 'attachment;filename=a.mp3' both give a.mp3; matching is
     * case-sensitive.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"*([^\"]*)\"*");

    private LocalSongItem localItem;
    private StringPair radioItem;
    KWSongItem kwSong;

    private SongItem songItem;

    private TitledUri customItem;
    BaseItem baseItem;
    /**
     * Set by the constructor: 1 LocalSongItem, 2 KWSongItem, 3 StringPair, 4 SongItem, 6
     * TitledUri, 7 any other BaseItem, and 0 when the item matches none of these.
     */
    int type = 0;

    String url = null;
    String displayName = null;
    /**
     * True only for types 2, 3, 4 and 7; startDownload does nothing while it is false, and getSize
     * switches on it.
     */
    boolean netSong = false;
    boolean finished = false;
    boolean stopped = false;
    File cacheFile = null;
    private MusicDownloadTask downloadTask = null;
    MusicStateListener listener = null;
    int progress = 0;
    private int resumePosition = 0;
    Context context = null;
    /**
     * True for every SongItem, and for a BaseItem only when its method enum equals "RadioFMEnum".
     */
    private boolean radioFm;

    /**
     * SongItem is tested before BaseItem, so an object that is both gets type 4. Only a local item
     * gets a display name, and local, KWSongItem and TitledUri items get no URL here, so
     * getDownloadUrl returns null for them.
     */
    public MusicSource(Context context, Object item) {
        this.context = context;
        if (item instanceof LocalSongItem) {
            type = 1;
            netSong = false;
            localItem = (LocalSongItem) item;
            displayName = localItem.path;
            return;
        }
        if (item instanceof KWSongItem) {
            type = 2;
            netSong = true;
            kwSong = (KWSongItem) item;
            return;
        }
        if (item instanceof StringPair) {
            type = 3;
            radioItem = (StringPair) item;
            netSong = true;
            url = radioItem.value;
            return;
        }
        if (item instanceof TitledUri) {
            type = 6;
            netSong = false;
            customItem = (TitledUri) item;
            return;
        }

        if (item instanceof SongItem) {
            type = 4;
            songItem = (SongItem) item;
            radioFm = true;

            netSong = true;
            url = songItem.getDownloadLink();
        } else if (item instanceof BaseItem) {
            type = 7;
            baseItem = (BaseItem) item;
            radioFm = TextUtils.equals(baseItem.getMethodEnum(),"RadioFMEnum");
            netSong = true;
            url = baseItem.getDownloadUrl();
        }
    }

    // 缺少 Content-Length 时返回默认长度
    static long getContentLength(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Length");
        // A header that is present but not numeric makes Long.parseLong throw
        // NumberFormatException to the caller.
        return header != null ? Long.parseLong(header.getValue()) : 4320533L;
    }

    // 在请求中附加设备信息
    static HttpGet addDeviceHeaders(MusicSource source, HttpGet get) {
        // Adds four headers and returns the same request so the call can be chained; a missing
        // device ID, or a null connection info or MAC address, is sent as an empty header rather
        // than omitted.
        String deviceId = ((TelephonyManager) source.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        get.addHeader("imei", deviceId == null ? "" : deviceId);
        WifiInfo wifiInfo = ((WifiManager) source.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String macAddress = null;
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }
        get.addHeader("macAddr", macAddress == null ? "" : macAddress);
        get.addHeader("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        get.addHeader("brand", AppUtils.getBrand());
        return get;
    }

    static void ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    // 获得扩展名（含点），没有时返回空串
    static String getExtension(String fileName) {
        int pos = fileName.lastIndexOf(".");
        // pos > 0 ignores a leading dot: "song.mp3" gives ".mp3" and "a.b.c" gives ".c", while
        // ".mp3" and "song" give "".
        return pos > 0 ? fileName.substring(pos) : "";
    }

    /**
     * Prefers the Content-Disposition name and falls back to the last segment of the decoded URL;
     * returns null when neither yields a name.
     */
    static String resolveFileName(HttpResponse response, String url) {

        {
            String fileName = null;
            String charset;
            Header header = response.getFirstHeader("Content-Disposition");
            if (header != null) {
                fileName = header.getValue();
                if (fileName != null) {
                    // When the round-trip charset is not UTF-8, the string's bytes in that charset
                    // are re-read as UTF-8. ASCII-only values pass the GB2312 check and come out
                    // unchanged. A failed conversion keeps the original value.
                    charset = detectCharset(fileName);
                    if (charset != null && !charset.equals("UTF-8")) {
                        try {
                            fileName = new String(fileName.getBytes(charset), "UTF-8");
                        } catch (Exception e) {
                        }
                    }
                    fileName = parseDispositionName(fileName);
                    if (fileName != null) {
                        // Keeps only what follows the last '/', so "dir/a.mp3" becomes "a.mp3";
                        // with no slash, pos is 0 and the name is kept.
                        final int pos = fileName.lastIndexOf('/') + 1;
                        if (pos > 0) {
                            fileName = fileName.substring(pos);
                        }
                    }
                }
            }

            if (fileName == null) {
                String decodedUrl = Uri.decode(url);
                if (decodedUrl != null && !decodedUrl.endsWith("/") && decodedUrl.indexOf('?') < 0) {
                    final int pos = decodedUrl.lastIndexOf('/') + 1;
                    if (pos > 0) {
                        fileName = decodedUrl.substring(pos);
                    }
                }
            }

            return fileName;
        }

    }

    // 获得可用空间（保留 4 个块）
    static long getAvailableSpace(String path) {
        StatFs statFs = new StatFs(path);
        // Holds back 4 blocks, so 1000 free blocks of 4096 bytes give 996 × 4096 = 4,079,616
        // bytes. The 4L keeps the product in long arithmetic, and fewer than 4 free blocks give a
        // negative result.
        long blocks = statFs.getAvailableBlocks() - 4L;
        return statFs.getBlockSize() * blocks;
    }

    /**
     * markFinished, clearNetSong and markStorageFull each return a fixed boolean, so a caller can
     * set the flag inside an expression.
     */
    static boolean markFinished(MusicSource source) {
        source.finished = true;
        return true;
    }

    private static String parseDispositionName(String disposition) {
        try {
            final Matcher match = FILENAME_PATTERN.matcher(disposition);
            if (match.find()) {
                return match.group(1);
            }
        } catch (IllegalStateException e) {
            // ignore
        }
        return null;
    }

    static boolean clearNetSong(MusicSource source) {
        source.netSong = false;
        return false;
    }

    // 获得缓存目录，外部存储未挂载时使用第一个存在的存储路径
    static String getCacheDir(MusicSource source) {
        String path = Environment.getExternalStorageDirectory().getPath();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The fallback is used only when primary storage is not mounted. It takes the first
            // StorageUtils path that exists, and if none exists the unmounted primary path is
            // kept. Either way the fixed cache subpath with a trailing slash is appended.
            String[] paths = StorageUtils.getStoragePaths(source.context);
            if (paths != null) {
                for (String candidate : paths) {
                    File file = new File(candidate);
                    if (file.exists()) {
                        path = file.getAbsolutePath();
                        break;
                    }
                }
            }
        }
        return path + "/examplesoft/music/cache/";
    }

    /**
     * Returns the first of GB2312, ISO-8859-1, UTF-8 and GBK through which encoding and decoding
     * gives the string back unchanged, or null if none does. An unsupported charset throws and is
     * skipped, so the order decides the result.
     */
    private static String detectCharset(String input) {
        String charset = null;

        try {
            String decoded = new String(input.getBytes("GB2312"), "GB2312");
            if (input.equals(decoded)) {
                charset = "GB2312";
            }
        } catch (Exception ex) {
        }

        if (charset == null) {
            try {
                String decoded = new String(input.getBytes("ISO-8859-1"), "ISO-8859-1");
                if (input.equals(decoded)) {
                    charset = "ISO-8859-1";
                }
            } catch (Exception ex) {
            }
        }

        if (charset == null) {
            try {
                String decoded = new String(input.getBytes("UTF-8"), "UTF-8");
                if (input.equals(decoded)) {
                    charset = "UTF-8";
                }
            } catch (Exception ex) {
            }
        }

        if (charset == null) {
            try {
                String decoded = new String(input.getBytes("GBK"), "GBK");
                if (input.equals(decoded)) {
                    charset = "GBK";
                }
            } catch (Exception ex) {
            }
        }

        return charset;
    }

    /**
     * Throws a plain Throwable once stop() has run, and also before startDownload has supplied a
     * listener, since the listener is null until then.
     */
    static void checkStopped(MusicSource source) throws Throwable {
        if (source.stopped || source.listener == null) {
            throw new Throwable("play had stoped by user");
        }
    }

    static boolean markStorageFull(MusicSource source) {
        source.storageFull = true;
        return true;
    }

    public void setResumePosition(int position) {
        resumePosition = position;
    }

    // 开始下载
    public void startDownload(MusicStateListener stateListener) {

        AppUtils.log("DMRC", "isNetSong:" + netSong);

        // The task is created once per instance, and later calls only replace the listener.
        // Because stop() leaves downloadTask set, calling startDownload after stop() starts no new
        // task.
        if (netSong == true) {
            listener = stateListener;

            if (downloadTask == null) {
                downloadTask = new MusicDownloadTask(this);
                downloadTask.execute(new String[]{""});
            }
        }
    }

    public boolean isRadioFm() {
        return radioFm;
    }

    // 获得文件大小
    public long getSize() {
        long size = 0L;

        // Network songs report the progress counter; other sources report the cache file length,
        // which is 0 while no cache file is set.
        if (netSong == true) {
            size = progress;
        } else {
            size = getCacheFileLength();
        }

        return size;
    }

    public boolean isNetSong() {
        return netSong;
    }

    public boolean isFinished() {
        return finished;
    }

    // 停止下载
    public void stop() {
        // After this, getCacheFileLength returns 0 and checkStopped throws. cancel(true) is
        // requested only while the task has not reached FINISHED, and it may interrupt the running
        // thread.
        cacheFile = null;
        stopped = true;
        listener = null;

        if ((downloadTask != null) && (downloadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            downloadTask.cancel(true);
        }
    }

    // 获得下载进度
    public int getProgress() {
        return progress;
    }

    // 获得缓存文件
    public File getCacheFile() {
        return cacheFile;
    }

    public String getDisplayName() {

        return displayName;
    }

    // 获得显示名称
    public String getTitle() {
        // Type 4 joins the song name and singer as "Song(Singer)"; type 0 gives an empty string.
        if (type == 1) {
            return localItem.getItem();
        }
        if (type == 2) {
            return kwSong.getName();
        }
        if (type == 3) {
            return radioItem.key;
        }
        if (type == 4) {
            return songItem.getSongName() + "(" + songItem.getSinger() + ")";
        }
        if (type == 6) {
            return customItem.getTitle();
        }
        if (type == 7) {
            return baseItem.getTitle();
        }
        return "";

    }

    // 获得演唱者
    public String getArtist() {
        // Only local and KWSongItem sources supply an artist; any other type, or an empty or null
        // artist, gets the fixed placeholder label.
        String artist = null;
        if (type == 1) {
            artist = localItem.artist;
        } else if (type == 2) {
            artist = kwSong.getArtist();
        }

        if (TextUtils.isEmpty(artist)) {
            artist = "未知";
        }

        return artist;
    }

    // 获得下载链接
    public String getDownloadUrl() {
        return url;
    }

    // 获得当前位置
    public int getResumePosition() {
        return resumePosition;
    }

    public long getCacheFileLength() {
        if (cacheFile == null) {
            return 0;
        } else {
            return cacheFile.length();
        }
    }

    boolean storageFull = false;

    public boolean isStorageFull() {
        return storageFull;
    }
}
