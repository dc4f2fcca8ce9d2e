/*
 * Drives the music app end to end through a Session. Each test launches MusicList, confirms the
 * app-name dialog, taps and flings rows, and types into dialogs. It then checks the rows shown,
 * the speech recorded by Host, and the state of the playback controller. Host seeds songs into the
 * media store and onto the storage card, and each test begins from a fresh Host.setUp. The row
 * numbers given to tapRow and selectRow count from 1, while indexes into rows() count from 0.
 */
package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvator.common.DataItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.LevelListActivity;
import com.elvator.common.Preferences;
import com.elvator.hoststub.MediaStoreStandIn;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    /**
     * The main menu when nothing has played. tapRow(1) opens search, tapRow(2) lists all local
     * songs and tapRow(3) lists the folders.
     */
    static final List<String> MAIN_MENU = Arrays.asList("本地歌曲搜索", "本地歌曲", "本地歌曲目录", "播放列表",
            "网络曲库", "下载管理", "音乐设置");

    /** A fresh process: the host up, no player yet. */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** MusicList opened from its icon and the app name prompt confirmed. */
    static Session start() {
        Session session = new Session();
        session.launch(MusicList.class, new Intent(Intent.ACTION_MAIN));
        // The app-name prompt appears only until it has been confirmed once, so the right fling is
        // needed only when the prompt is in front.
        if (session.top() instanceof DialogActivity) {
            session.fling("right");
        }
        return session;
    }

    /** The rows in front as they are spoken. */
    @SuppressWarnings("rawtypes")
    static List<String> spokenRows(Session session) {
        List<String> rows = new ArrayList<String>();
        // mItemList is read raw because the row type differs from screen to screen. speechOf gives
        // each row's spoken form, which can add details such as the singer.
        for (Object row : ((LevelListActivity) session.top()).mItemList) {
            rows.add(DataItem.speechOf(row));
        }
        return rows;
    }

    static PlaybackController player() {
        return MusicManager.getInstance().getController();
    }

    static String playing() {
        return player().getCurrentSong().getDisplayName();
    }

    static void wait(Session session, int ms) {
        // Advances the main looper's clock by ms so that timed work such as playback progress
        // runs, then lets the session handle what followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        session.settle();
    }

    /** A song file of the given size in a folder of the storage card, put into the media store. */
    static File song(String dir, String name, long size) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // Sets the file length without writing any content; the folder tests only need files of a
        // given size that exist.
        out.setLength(size);
        out.close();
        MediaStoreStandIn.addSong(Host.app().getContentResolver(), file, "歌手");
        return file;
    }

    @Test
    public void startAnnouncesTheAppShowsTheMainMenuAndBackLeaves() throws Exception {
        Session session = new Session();
        session.launch(MusicList.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(session.top() instanceof DialogActivity);
        assertEquals(Arrays.asList("音乐主菜单", "音乐"), session.newSpeech());
        session.fling("right");

        assertTrue(session.top() instanceof MusicList);
        assertEquals(MAIN_MENU, session.rows());
        // Each down fling moves the selection one row and speaks it, so two flings speak the first
        // two rows.
        session.fling("down");
        session.fling("down");
        assertEquals(Arrays.asList("本地歌曲搜索", "本地歌曲"), session.newSpeech());
        assertNotNull(session.service(MusicPlayService.class));
        // Confirming stores this per-app flag, and the relaunch below relies on it.
        assertTrue(Preferences.getInstance().getBoolean("AppNameConfirmed_音乐", false));
        session.back();
        assertNull(session.top());

        // Once confirmed, the next start goes straight to the menu.
        session.launch(MusicList.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(session.top() instanceof MusicList);
    }

    @Test
    public void searchListsTheSongsWhoseNameHoldsTheText() throws Exception {
        Host.song("月亮代表我的心.mp3", "邓丽君");
        Host.song("朋友.mp3", "周华健");
        Session session = start();
        session.tapRow(1);
        assertTrue(Host.said("请输入要搜索的歌曲信息"));
        session.key(KeyEvent.KEYCODE_ENTER);
        // Enter with empty text fails DefaultValidator, so the input dialog stays open.
        assertNotNull("an empty entry is refused", session.dialog());
        assertTrue(Host.said("输入内容不能为空"));

        session.type("月亮");
        session.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList("月亮代表我的心.mp3"), session.rows());
        assertEquals(Arrays.asList("月亮代表我的心.mp3,邓丽君"), spokenRows(session));

        session.back();
        session.tapRow(1);
        session.type("天空");
        session.key(KeyEvent.KEYCODE_ENTER);
        // A search with no hits speaks a message and returns to the main menu rather than showing
        // an empty list.
        assertTrue(Host.said("没有找到任何相关歌曲"));
        assertEquals(MAIN_MENU, session.rows());
    }

    @Test
    public void tappingASongPlaysItAndTappingItAgainOpensThePlayer() throws Exception {
        Host.song("a.mp3", "甲");
        File b = Host.song("b.mp3", "乙");
        Session session = start();
        session.tapRow(2);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), session.rows());

        // The first tap on a song starts it and stays on the list. A second tap on the song now
        // playing opens MusicPlayUI.
        session.tapRow(2);
        assertTrue(session.top() instanceof MusicList);
        assertEquals(b.getAbsolutePath(), playing());
        assertTrue(player().isPlaying());

        session.tapRow(2);
        assertTrue(session.top() instanceof MusicPlayUI);
    }

    @Test
    public void rightFlingOnASongOpensItsMenuAndAsksForASongFirst() throws Exception {
        Host.song("a.mp3", "甲");
        Session session = start();
        session.tapRow(2);
        session.fling("right");
        assertTrue(Host.said("请先选择一首歌曲，再右滑操作！"));
        assertTrue(session.top() instanceof MusicList);

        session.selectRow(1);
        session.fling("right");
        assertTrue(session.top() instanceof MusicPlayMenu);
    }

    @Test
    public void noSongsIsSaidForAllSongsAndFolders() throws Exception {
        Session session = start();
        session.tapRow(2);
        session.tapRow(3);
        // Each empty category speaks the no-songs message and stays on the main menu, so the
        // message is said twice.
        assertEquals(2, java.util.Collections.frequency(Host.spoken(), "没有找到任何本地歌曲"));
        assertEquals(MAIN_MENU, session.rows());
    }

    @Test
    public void foldersGroupTheSongsAndATapPlaysFromTheFolder() throws Exception {
        song("Music", "a.mp3", 4096);
        song("Download/歌", "c.mp3", 4096);
        File b = song("Music", "b.mp3", 4096);
        Session session = start();
        session.tapRow(3);
        // Each folder row speaks its path under the storage root and its song count, in this
        // order.
        assertEquals(Arrays.asList("Download/歌,共1首歌曲", "Music,共2首歌曲"), spokenRows(session));

        session.tapRow(2);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), session.rows());
        session.tapRow(2);
        assertTrue(session.top() instanceof MusicPlayUI);
        assertEquals(b.getAbsolutePath(), playing());
        // Playing from a folder sets the queue id to -2 and fills the queue with only that
        // folder's two songs.
        assertEquals(-2, MusicManager.getInstance().getQueueId());
        assertEquals(2, MusicManager.getInstance().getQueue().size());
    }

    @Test
    public void theLastSongResumesFromItsRowAtTheSavedPosition() throws Exception {
        Host.song("a.mp3", "甲");
        File b = Host.song("b.mp3", "乙");
        Session session = start();
        session.tapRow(2);
        session.tapRow(2);
        // Six seconds of playback, so the saved position passes 5000 ms.
        wait(session, 6000);
        session.back();
        // While a song plays, the menu gains a player row at index 7 and a last-song row at index
        // 8.
        assertEquals("the player row while playing", "进入播放界面", session.rows().get(7));
        assertEquals("上次播放音乐：b", spokenRows(session).get(8));

        // This taps the player row. Once the player is left, playback has stopped and the player
        // row is gone, so the last-song row moves up to index 7, which is row 8.
        session.tapRow(8);
        session.back();
        assertFalse(player().isPlaying());
        int saved = Preferences.getInstance().getInt("LastPosition", 0);
        assertTrue(saved >= 5000);
        assertEquals("上次播放音乐：b", spokenRows(session).get(7));

        session.tapRow(8);
        assertTrue(session.top() instanceof MusicPlayUI);
        assertEquals(b.getAbsolutePath(), playing());
        assertTrue(player().isPlaying());
        // Resume starts near the saved position, allowing up to 2000 ms below it.
        assertTrue(player().getPosition() >= saved - 2000);

        session.back();
        assertTrue(b.delete());
        session.tapRow(2);
        session.back();
        // The last-song row needs its file to exist. After b.mp3 is deleted, a trip into the song
        // list and back rebuilds the menu without that row.
        assertEquals("no row for a file that is gone", MAIN_MENU, session.rows());
    }

    @Test
    public void theMainMenuFollowsThePlayer() throws Exception {
        Host.song("a.mp3", "甲");
        Session session = start();
        session.tapRow(2);
        session.tapRow(1);
        session.back();
        assertTrue(session.rows().contains("进入播放界面"));

        // The switchplayerstate action toggles the running player; here it pauses it.
        Host.app().startService(new Intent("com.elvator.music.switchplayerstate").setClass(Host.app(),
                MusicPlayService.class));
        session.settle();
        assertFalse(player().isPlaying());
        // The first seven rows are the plain main menu again, and one extra row follows them, for
        // eight rows in all.
        assertEquals("the menu is rebuilt when the player pauses", MAIN_MENU, session.rows().subList(0, 7));
        assertEquals(8, session.rows().size());
    }
}
