/*
 * Checks DownloadMainActivity's list of downloads, read from DownloadProvider, and FileExplorer's
 * choice of a download folder. The first test inserts provider rows directly. It then adds a live
 * task through CacheUtil and idles until that task's row reaches 100%. The picker tests create
 * folders on external storage, tap through the card, open and set-default rows, and read the
 * activity's result; the last one removes storage and expects a spoken notice and a close.
 */
package com.elvator.music.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.elvator.common.DataItem;
import com.elvator.common.LevelListActivity;
import com.elvator.music.CacheUtil;
import com.elvator.music.DownloadProvider;
import com.elvator.music.DownloadTask;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/**
 * The download manager's rows, and the download folder picker.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final Session session = new Session();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void rowsFollowTheProviderNewestFirstAndANewDownloadReachesItsEnd() {
        // Four rows are inserted in this order with statuses 200, 194, 192 and 404.
        String[] uris = { "http://media.example/a", "http://media.example/b", "http://media.example/c", "http://media.example/d" };
        int[] statuses = { 200, 194, 192, 404 };
        for (int i = 0; i < uris.length; i++) {
            ContentValues v = new ContentValues();
            v.put("uri", uris[i]);
            v.put("title", "歌" + i);
            v.put("status", statuses[i]);
            // 50 of 200 bytes gives every row 25%.
            v.put("total_bytes", 200);
            v.put("current_bytes", 50);
            v.put("control", 1); // held, so the service leaves them alone
            Host.app().getContentResolver().insert(DownloadProvider.CONTENT_URI, v);
        }
        session.launch(DownloadMainActivity.class, new Intent());
        session.tapRow(1);
        // Rows appear newest first, the reverse of insert order. So 404 (failed) comes first, then
        // 192, then 194, and 200 (finished) comes last.
        assertEquals(Arrays.asList("下载失败   25%", "正在下载   25%", "已暂停   25%", "已完成   25%"), statuses());

        // A new download comes first and its row follows it to the end, the older tasks listed below.
        Host.startServer();
        // Built the way the app adds a download, so the download service picks it up from the
        // provider.
        DownloadTask task = new DownloadTask(Uri.parse("http://media.example/media/song/1001.wav"));
        task.setName("新歌");
        task.init(Host.app(), "new.wav", Host.app().getPackageName());
        new CacheUtil(Host.app().getContentResolver(), Host.app().getPackageName()).add(task);
        // Waits for five rows, with the newest one first and at 100%.
        Host.idleUntil(() -> statuses().size() == 5 && statuses().get(0).equals("已完成   100%"));
        assertTrue(session.rows().get(0).startsWith("新歌"));
    }

    /** Each row's status and percentage. */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        for (Object row : ((LevelListActivity<?>) session.top()).mItemList) {
            String description = DataItem.descriptionOf(row);
            // Keeps the text up to and including the first '%'. A description without '%' gives an
            // empty string, because indexOf returns -1.
            statuses.add(description.substring(0, description.indexOf('%') + 1));
        }
        return statuses;
    }

    @Test
    public void walksIntoAFolderAndSetsItAsThePath() {
        File root = Environment.getExternalStorageDirectory();
        // The assertion below expects Zed directly before abc, which is how plain String
        // comparison orders an uppercase Z against a lowercase a.
        new File(root, "abc").mkdirs();
        new File(root, "Zed/inner").mkdirs();
        FileExplorer picker = session.launch(FileExplorer.class, new Intent());
        // The first row is the storage card. Tapping it offers open and set-as-default.
        assertEquals("存储卡1", session.rows().get(0));

        session.tapRow(1);
        assertEquals(Arrays.asList("打开", "设为默认"), session.rows());
        session.tapRow(1);
        assertEquals(session.rows().indexOf("Zed") + 1, session.rows().indexOf("abc"));
        // Zed has a folder inside it, so its rows are again open and set-as-default, and row 2
        // chooses it.
        session.tapRow(session.rows().indexOf("Zed") + 1);
        session.tapRow(2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The chosen path comes back in the "changePath" extra, with RESULT_OK, and the picker
        // finishes.
        assertEquals(new File(root, "Zed").getPath(), shadowOf(picker).getResultIntent().getStringExtra("changePath"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void withoutStorageItSaysSoAndCloses() {
        // With storage removed, the picker speaks a notice and finishes at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        FileExplorer picker = session.launch(FileExplorer.class, new Intent());
        assertTrue(Host.said("没有找到存储卡"));
        assertTrue(picker.isFinishing());
    }
}
