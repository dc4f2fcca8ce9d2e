package com.elvator.music.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentValues;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.elvator.common.DataItem;
import com.elvator.common.LevelListActivity;
import com.elvator.music.DownloadProvider;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/**
 * The download manager's rows, and the download folder picker (nothing in the app starts the
 * picker, so it is opened by its intent).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final Session session = new Session();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void managerRowsFollowTheProviderStatus() {
        String[] uris = { "http://media.example/a", "http://media.example/b", "http://media.example/c", "http://media.example/d" };
        int[] statuses = { 192, 194, 200, 404 };
        for (int i = 0; i < uris.length; i++) {
            ContentValues v = new ContentValues();
            v.put("uri", uris[i]);
            v.put("title", "歌" + i);
            v.put("status", statuses[i]);
            v.put("total_bytes", 200);
            v.put("current_bytes", 50);
            v.put("control", 1); // held, so the service leaves them alone
            Host.app().getContentResolver().insert(DownloadProvider.CONTENT_URI, v);
        }
        session.launch(DownloadMainActivity.class, new Intent());
        List<?> rows = ((LevelListActivity<?>) session.top()).mItemList;
        assertTrue(DataItem.descriptionOf(rows.get(0)).startsWith("正在下载   25%"));
        assertTrue(DataItem.descriptionOf(rows.get(1)).startsWith("已暂停   25%"));
        assertTrue(DataItem.descriptionOf(rows.get(2)).startsWith("已完成"));
        assertTrue(DataItem.descriptionOf(rows.get(3)).startsWith("下载失败"));

        // A change in the provider shows in the open list.
        ContentValues v = new ContentValues();
        v.put("current_bytes", 150);
        Host.app().getContentResolver().update(DownloadProvider.CONTENT_URI, v, "uri=?", new String[] { uris[0] });
        session.settle();
        rows = ((LevelListActivity<?>) session.top()).mItemList;
        assertTrue(DataItem.descriptionOf(rows.get(0)).startsWith("正在下载   75%"));
    }

    @Test
    public void walksIntoAFolderAndSetsItAsThePath() {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "abc").mkdirs();
        new File(root, "Zed/inner").mkdirs();
        FileExplorer picker = session.launch(FileExplorer.class, new Intent());
        assertEquals("存储卡1", session.rows().get(0));

        session.tapRow(1);
        assertEquals(Arrays.asList("打开", "设为默认"), session.rows());
        session.tapRow(1);
        assertEquals(session.rows().indexOf("Zed") + 1, session.rows().indexOf("abc"));
        session.tapRow(session.rows().indexOf("Zed") + 1);
        session.tapRow(2);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "Zed").getPath(), shadowOf(picker).getResultIntent().getStringExtra("changePath"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void withoutStorageItSaysSoAndCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        FileExplorer picker = session.launch(FileExplorer.class, new Intent());
        assertTrue(Host.said("没有找到存储卡"));
        assertTrue(picker.isFinishing());
    }
}
