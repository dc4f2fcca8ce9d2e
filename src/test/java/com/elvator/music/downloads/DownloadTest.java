/*
 * Runs downloads end to end against the local stub server. Tasks are queued from the play menu or
 * the way the KW menu queues them; DownloadThread writes the files, while DownloadProvider rows
 * track status and byte counts. Tests read rows back by uri through small cursor helpers and idle
 * Host until a status code or spoken message appears. They then check file lengths, columns,
 * speech and the completion sound. The cases are a finished download and its manager row, a folder
 * chosen in the manager, 404 and 410 failures reported to /api/stat.do, a dropped connection
 * resumed with a range request, and a permanent redirect.
 */
package com.elvator.music.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvator.common.DataItem;
import com.elvator.common.LevelListActivity;
import com.elvator.music.CacheUtil;
import com.elvator.music.DownloadProvider;
import com.elvator.music.DownloadTask;
import com.elvator.music.MusicApplication;
import com.elvator.music.MusicList;
import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.downloadmanager.DownloadMainActivity;
import com.elvator.music.downloadmanager.FileExplorer;
import com.elvator.music.entity.SongItem;
import com.elvator.music.tv.R;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String MEDIA = "http://media.example/media/";
    /** Song 1001 of the catalogue: 12 s of 16-bit mono at 22050 Hz, with its WAV header. */
    private static final long SONG_BYTES = 44 + 22050 * 12 * 2;
    private Session session;

    @Before
    public void setUp() {
        Host.setUp();
        Host.startServer();
        LocalServer.clearLog();
        // A fresh Session for each test, made after the server is started.
        session = new Session();
    }

    /** Waits for the download threads to end: a thread still ending keeps its row held. */
    private static void downloadThreadsEnded() throws InterruptedException {
        // Joins every live thread whose class name matches DownloadThread, waiting up to 20 s for
        // each. A subclass would not match, because the names are compared exactly.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals(DownloadThread.class.getName())) {
                t.join(20000);
            }
        }
    }

    private static Cursor row(String uri) {
        // With no matching row, moveToFirst fails and the count is 0, so callers must check the
        // count before reading. They also close the cursor.
        Cursor c = Host.app().getContentResolver().query(DownloadProvider.CONTENT_URI, null, "uri=?", new String[] { uri }, null);
        c.moveToFirst();
        return c;
    }

    private static int count() {
        Cursor c = Host.app().getContentResolver().query(DownloadProvider.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String column(String uri, String name) {
        Cursor c = row(uri);
        // A missing row gives null here, which status turns into -1.
        String value = c.getCount() == 0 ? null : c.getString(c.getColumnIndexOrThrow(name));
        c.close();
        return value;
    }

    private static int status(String uri) {
        String s = column(uri, "status");
        return s == null ? -1 : Integer.parseInt(s);
    }

    /** A download added as the KW menu adds one. */
    private void add(String uri, String title, String fileName) {
        // Mirrors how the KW menu adds a download: build the task, name it, initialise it with the
        // file name and package, hand it to CacheUtil, then run pending work.
        DownloadTask task = new DownloadTask(Uri.parse(uri));
        task.setName(title);
        task.init(Host.app(), fileName, Host.app().getPackageName());
        new CacheUtil(Host.app().getContentResolver(), Host.app().getPackageName()).add(task);
        session.settle();
    }

    private static File saved(String fileName) {
        // The default download folder under external storage.
        return new File(Environment.getExternalStorageDirectory(), "examplesoft/music/download/" + fileName);
    }

    private static boolean completionSoundPlayed() throws Exception {
        // MusicApplication's private static soundPool is read by reflection (get(null) works
        // because the field is static). Robolectric's SoundPool shadow then reports whether the
        // download-complete sound was played.
        java.lang.reflect.Field pool = MusicApplication.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.downloadcomplete);
    }

    @Test
    public void playMenuDownloadLandsOnDiskAndShowsInTheManager() throws Exception {
        String uri = MEDIA + "song/1001.wav";
        // A queue of one song at index 0, so the play menu at position 0 refers to it.
        MusicManager.getInstance().setQueueWithIndex(
                new ArrayList<Object>(Collections.singletonList(new SongItem("晨光", "林小舟", uri))), 0);
        session.launch(MusicPlayMenu.class, new Intent(Host.app(), MusicPlayMenu.class).putExtra("positiontoplay", 0));
        assertEquals("下载这首歌曲", session.rows().get(1));
        // Row 2 is the download row, and row 2 of what it shows confirms; right after, the
        // provider holds one row.
        session.tapRow(2);
        session.tapRow(2);
        assertEquals(1, count());
        assertTrue(Host.said("歌曲已加入下载列表"));

        Host.idleUntil(() -> status(uri) == 200 && Host.said("晨光下载完成。"));
        // The file is named title_artist.mp3 even though the link ends in .wav.
        File file = saved("晨光_林小舟.mp3");
        assertEquals(file.getAbsolutePath(), column(uri, "_data"));
        assertEquals(SONG_BYTES, file.length());
        // Both byte counts equal the whole length once the download has finished.
        assertEquals(String.valueOf(SONG_BYTES), column(uri, "total_bytes"));
        assertEquals(String.valueOf(SONG_BYTES), column(uri, "current_bytes"));
        assertTrue(completionSoundPlayed());

        // The manager lists it finished; when the row goes, the manager steps back to its menu.
        session.launch(DownloadMainActivity.class, new Intent());
        session.tapRow(1);
        assertTrue(session.rows().get(0).startsWith("晨光--"));
        List<?> rows = ((LevelListActivity<?>) session.top()).mItemList;
        assertTrue(DataItem.descriptionOf(rows.get(0)).startsWith("已完成   100%"));
        // Deleting every provider row makes the manager fall back to its two-row menu. Its list
        // row then speaks that there are no tasks.
        Host.app().getContentResolver().delete(DownloadProvider.CONTENT_URI, null, null);
        session.settle();
        assertEquals(Arrays.asList("下载列表", "下载目录"), session.rows());
        session.tapRow(1);
        assertTrue(Host.said("没有下载任务"));
    }

    @Test
    public void theFolderChosenInTheManagerReceivesPlayMenuDownloads() {
        File folder = new File(Environment.getExternalStorageDirectory(), "我的歌");
        folder.mkdirs();
        session.launch(MusicList.class, new Intent(Intent.ACTION_MAIN));
        session.fling("right"); // past the app's name
        // Row 6 of the main list and then its row 2 open the folder picker.
        session.tapRow(6);
        session.tapRow(2);
        assertTrue(session.top() instanceof FileExplorer);
        session.tapRow(1); // the storage card
        session.tapRow(1); // open
        session.tapRow(session.rows().indexOf("我的歌") + 1);
        session.tapRow(1); // set as the default (no folder in it to open)
        assertTrue(session.top() instanceof DownloadMainActivity);
        // After the choice, the picker returns to the manager, which speaks the new path.
        assertTrue(Host.said("下载目录：" + folder.getPath()));

        String uri = MEDIA + "song/1001.wav";
        MusicManager.getInstance().setQueueWithIndex(
                new ArrayList<Object>(Collections.singletonList(new SongItem("晨光", "林小舟", uri))), 0);
        session.launch(MusicPlayMenu.class, new Intent(Host.app(), MusicPlayMenu.class).putExtra("positiontoplay", 0));
        session.tapRow(2);
        session.tapRow(2);
        Host.idleUntil(() -> status(uri) == 200);
        // The same file name now lands in the chosen folder instead of the default one.
        assertEquals(SONG_BYTES, new File(folder, "晨光_林小舟.mp3").length());
    }

    @Test
    public void failuresEndInTheirStatusAndSpeechAndAreReported() {
        String missing = MEDIA + "song/9999.wav";
        String gone = MEDIA + "gone/1001.wav";
        add(missing, "无此歌", "missing.wav");
        add(gone, "旧链接", "gone.wav");
        // The two failures are spoken differently: the 404 as a failed download, the 410 as an
        // expired link.
        Host.idleUntil(() -> Host.said("无此歌下载失败") && Host.said("旧链接下载链接失效"));
        assertEquals(404, status(missing));
        assertEquals(410, status(gone));
        assertTrue(!saved("missing.wav").exists() && !saved("gone.wav").exists());
        // Each failure sends one stat.do request, so the wait is for exactly two.
        Host.idleUntil(() -> LocalServer.log().stream().filter(l -> l.contains("/api/stat.do")).count() == 2);
    }

    @Test
    public void droppedConnectionWaitsAndTheRetryResumesWithRange() throws InterruptedException {
        String uri = MEDIA + "cut/song/1001.wav";
        add(uri, "断线", "cut.wav");
        // Status 194 is where a dropped connection leaves the row while it waits to retry.
        Host.idleUntil(() -> status(uri) == 194);
        // The thread must end before the partial length is read; a thread still ending keeps its
        // row held.
        downloadThreadsEnded();
        Host.idle();
        long partial = saved("cut.wav").length();
        // The stub's cut path stops halfway: 529244 / 2 = 264622 bytes.
        assertEquals(SONG_BYTES / 2, partial);
        assertEquals(String.valueOf(partial), column(uri, "current_bytes"));
        assertTrue(!Host.said("断线下载失败"));

        // The retry comes due: the download goes on from where it stopped.
        ContentValues v = new ContentValues();
        // Backdating lastmod by a minute lets the waiting row's retry come due.
        v.put("lastmod", System.currentTimeMillis() - 60000);
        Host.app().getContentResolver().update(DownloadProvider.CONTENT_URI, v, "uri=?", new String[] { uri });
        Host.idleUntil(() -> status(uri) == 200);
        // The retry asks for the rest with a range, and the 206 reply completes the same file.
        assertTrue(Host.served("/media/cut/song/1001.wav {} -> 206"));
        // The failure message carries the row's path, its byte count and the server log.
        assertEquals(column(uri, "_data") + " " + column(uri, "current_bytes") + " " + LocalServer.log(), SONG_BYTES, saved("cut.wav").length());
    }

    @Test
    public void permanentRedirectIsFollowedAndKept() {
        String uri = MEDIA + "moved/song/1002.wav";
        add(uri, "海边的风", "wind.wav");
        Host.idleUntil(() -> Host.said("海边的风下载完成。"));
        // After the permanent redirect, the row's uri is rewritten to the target, so the row is
        // now found under the new link.
        assertEquals(MEDIA + "song/1002.wav", column(MEDIA + "song/1002.wav", "uri"));
        assertEquals(200, status(MEDIA + "song/1002.wav"));
        assertTrue(saved("wind.wav").length() > 0);
    }
}
