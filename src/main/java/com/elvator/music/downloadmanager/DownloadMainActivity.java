/*
 * Shows a two-entry menu: the download list, which queries DownloadProvider newest first and turns
 * each row into a DownloadTaskItem, and the download folder, which opens FileExplorer and saves
 * the returned path for CacheUtil.getCacheDir. A content observer is registered on CONTENT_URI in
 * onCreate and removed in onDestroy. One cursor is shared between the menu click, which replaces
 * it, and the list loader, which reads it. DownloadHelper maps the provider's status codes to the
 * codes the list shows.
 */
package com.elvator.music.downloadmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.ItemListProvider;
import com.elvator.common.ListLevelConfig;
import com.elvator.common.Preferences;
import com.elvator.common.Speaker;
import com.elvator.music.CacheUtil;
import com.elvator.music.DownloadProvider;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.tv.R;

import java.io.File;

/**
 * The download manager: a menu of the download list and the download folder. The list has one
 * row a download, newest first, with its status, percentage and time, kept up to date by
 * DownloadObserver while the screen is open.
 */
public class DownloadMainActivity extends MusicCommonListActivity {
    /** Columns the rows are built from. */
    final String[] projection = { "_id", "title", "hint", "_data", "uri", "status", "total_bytes", "current_bytes", "lastmod" };
    /**
     * Created in onCreate; every list query goes through it.
     */
    DownloadHelper downloadHelper;
    /**
     * The last query result, read by downloadListLoader; it is closed before each new query and in
     * onDestroy.
     */
    Cursor cursor;
    private DownloadObserver observer;

    /** Builds the rows from cursor. */
    ItemListProvider downloadListLoader = new ItemListProvider() {
        @Override
        public void fillItemList() {
            mItemList.clear();
            int rank = 0;
            // Moving to -1 rewinds the cursor, so a reload reads from the first row again; rank
            // counts rows from 0, newest first.
            for (cursor.moveToPosition(-1); cursor.moveToNext(); rank++) {
                String name = cursor.getString(1);
                // Indexes follow projection (1 title, 2 hint, 3 _data); the stored file path in
                // _data wins over the hint the download asked for.
                String path = cursor.getString(3) != null ? cursor.getString(3) : cursor.getString(2);
                if (TextUtils.isEmpty(name) && path != null) {
                    // An untitled row is named after its file: a path ending in "/music/song.mp3"
                    // gives "song.mp3".
                    name = new File(path).getName();
                }
                mItemList.add(new DownloadTaskItem(DownloadMainActivity.this, cursor.getInt(0), name,
                        DownloadHelper.translateStatus(cursor.getInt(5)), rank, cursor.getLong(6), cursor.getLong(7),
                        cursor.getLong(8), cursor.getString(3), cursor.getString(2), cursor.getString(4)));
            }
        }
    };

    /** The first level: the task list, or the download folder (chosen in FileExplorer). */
    AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (((CommandItem) mItemList.get(position)).cmdStrId == R.string.download_folder) {
                // Request code 0; onActivityResult does not check the code and only looks at the
                // returned "changePath".
                startActivityForResult(new Intent(DownloadMainActivity.this, FileExplorer.class), 0);
                return;
            }
            closeCursor();
            // The list is queried again each time it is opened, so it shows the current rows.
            cursor = downloadHelper.query(projection);
            if (cursor.getCount() == 0) {
                // With no rows the screen stays on the menu and no new level opens.
                Speaker.getInstance().speak("没有下载任务");
                return;
            }
            // downloadListLoader fills this level's items from cursor, and taskClickListener
            // speaks the picked task.
            ListLevelConfig config = new ListLevelConfig(null, taskClickListener, downloadListLoader, downloadListLoader);
            config.setStrings(getString(R.string.download_list),
                    getString(R.string.download_list) + ",该界面是个列表界面，每一项为一个下载任务，包括文件名、大小、状态、进度和下载时间");
            notifyNewLevelEnter(DownloadMainActivity.this, config);
        }
    };

    AdapterView.OnItemClickListener taskClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Speaker.getInstance().speak(((DownloadTaskItem) mItemList.get(position)).getSpeakString());
        }
    };

    /**
     * Releases the old cursor before the list is queried again.
     */
    void closeCursor() {
        if (cursor != null) {
            cursor.close();
        }
    }

    int percent(long total, long done) {
        // Example: total 4000 and done 1000 give 25; a total of -1 (size not yet known) or 0 gives
        // 0. The multiplication is done in long.
        return total > 0 ? (int) (done * 100 / total) : 0;
    }

    String formatTime(Context context, long time) {
        // Numeric date and time in the device's locale format.
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_NUMERIC_DATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadHelper = new DownloadHelper(getContentResolver());
        observer = new DownloadObserver(this);
        // true also reports changes to row URIs below CONTENT_URI.
        getContentResolver().registerContentObserver(DownloadProvider.CONTENT_URI, true, observer);
        // The two string ids are the menu entries; menuClickListener tells them apart by the
        // folder id.
        ListLevelConfig config = new ListLevelConfig(new int[] { R.string.download_list, R.string.download_folder },
                menuClickListener, null, null);
        config.setStrings(getString(R.string.downloadmanager),
                getString(R.string.downloadmanager) + ",包括下载列表和下载目录，选中并点击，查看下载任务或选择下载目录");
        notifyNewLevelEnter(this, config);
    }

    /** The folder chosen in FileExplorer becomes the download folder (CacheUtil.getCacheDir). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data saves nothing.
        String path = resultCode == RESULT_OK && data != null ? data.getStringExtra("changePath") : null;
        if (path != null) {
            Preferences.getInstance().put(CacheUtil.DOWNLOAD_DIR, path);
            // Saved right away, so the next CacheUtil.getCacheDir call uses the new folder.
            Preferences.save();
            Speaker.getInstance().speak(getString(R.string.download_folder) + "：" + path);
        }
    }

    @Override
    protected void onDestroy() {
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    /**
     * Reads DownloadProvider and gives its codes as the list shows them: 1 pending, 2 running,
     * 4 paused or waiting, 8 finished, 16 failed.
     */
    static final class DownloadHelper {
        private final ContentResolver resolver;

        DownloadHelper(ContentResolver resolver) {
            this.resolver = resolver;
        }

        Cursor query(String[] projection) {
            return resolver.query(DownloadProvider.CONTENT_URI, projection, null, null, "_id DESC");
        }

        static int translateStatus(int status) {
            // Checked before the switch, so every 4xx or 5xx code, 490 among them, gives 16.
            if (DownloadProvider.isStatusError(status)) {
                return 16;
            }
            switch (status) {
            case 190:
                return 1;
            case 192:
                return 2;
            case 200:
                return 8;
            default:
                // 193, 194, 195 and any other code outside the cases give 4; a 201, though
                // completed for DownloadProvider, also gives 4.
                return 4;
            }
        }
    }
}
