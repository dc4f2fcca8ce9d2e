/*
 * UI tests for playlists reached from the main menu, checked against what is spoken, the rows
 * shown and the media store. setUp reuses MusicListTest's reset, creates a.mp3 and b.mp3 with Host
 * and c.mp3 in a Download folder, starts the list screen and taps row 4 into the playlists level.
 * Tests move through Session taps, typed text, right flings that accept, left flings that dismiss
 * and back presses; members reads the store directly. Playlist rows are numbered from 1 in the
 * order of OPTIONS.
 */
package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.elvator.common.DialogActivity;
import com.elvator.testing.Host;
import com.elvator.testing.HostMediaPlayer;
import com.elvator.testing.Session;

/** Playlists from the main menu's 播放列表 row, against the media store. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Rows of a single playlist's menu, in order: play, add songs, remove songs, view, delete.
     */
    private static final List<String> OPTIONS = Arrays.asList("播放", "添加歌曲", "移除歌曲", "察看", "删除");
    private File a, b, c;
    private Session session;

    @Before
    public void setUp() throws Exception {
        // MusicListTest's setUp gives the same host and settings reset as the song list tests.
        new MusicListTest().setUp();
        a = Host.song("a.mp3", "甲");
        b = Host.song("b.mp3", "乙");
        // c.mp3 is 4096 bytes in its own Download folder, so the add level shows two folders.
        c = MusicListTest.song("Download", "c.mp3", 4096);
        session = MusicListTest.start();
        session.tapRow(4);
    }

    /** The playlist rows are at the playlists level; makes one through CreatePlaylist. */
    private void create(String name) {
        // The 新建播放列表 row is always last, so tapping at the row count reaches it however many
        // playlists exist.
        session.tapRow(session.rows().size());
        assertTrue(session.top() instanceof CreatePlaylist);
        session.type(name);
        session.fling("right");
    }

    /** The paths of a playlist's members, in play order, read from the media store. */
    private static List<String> members(String name) {
        // Returns null when no playlist has the name and an empty list when it exists without
        // members, so a deleted playlist differs from an empty one.
        List<String> paths = new ArrayList<String>();
        Cursor lists = Host.app().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "name=?", new String[] { name }, null);
        if (lists.moveToFirst()) {
            Cursor cursor = Host.app().getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", lists.getLong(0)),
                    new String[] { "_data" }, null, null, "play_order");
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        } else {
            paths = null;
        }
        lists.close();
        return paths;
    }

    /** Adds songs from a row of the add level (1 = all songs, then folders), selecting the given rows. */
    private void add(int from, int... rows) {
        // Row 2 of the playlist menu is add songs; from then picks a source on the add level.
        session.tapRow(2);
        session.tapRow(from);
        assertTrue(session.top() instanceof MusicSelectActivity);
        for (int row : rows) {
            session.tapRow(row);
        }
        session.fling("right");
    }

    @Test
    public void createChecksTheName() {
        // A fresh store lists only the new-playlist row.
        assertEquals(Arrays.asList("新建播放列表"), session.rows());
        session.tapRow(1);
        // Accepting an empty name is refused and the create screen stays open.
        session.fling("right");
        assertTrue(Host.said("播放列表名称不能为空，请输入播放列表名称"));
        assertTrue(session.top() instanceof CreatePlaylist);
        session.type("我的歌");
        session.fling("right");
        assertTrue(Host.said("播放列表新建成功"));
        assertEquals(Arrays.asList("我的歌", "新建播放列表"), session.rows());
        assertEquals(new ArrayList<String>(), members("我的歌"));

        // A duplicate name is refused too, and backing out leaves the list unchanged.
        create("我的歌");
        assertTrue(Host.said("播放列表已存在"));
        assertTrue(session.top() instanceof CreatePlaylist);
        session.back();
        assertEquals(Arrays.asList("我的歌", "新建播放列表"), session.rows());
    }

    @Test
    public void anEmptyPlaylistHasNothingToPlayViewOrRemove() {
        create("空");
        session.tapRow(1);
        assertEquals(OPTIONS, session.rows());
        // Play, remove and view each speak the empty-playlist message and leave the menu as it
        // was.
        session.tapRow(1);
        session.tapRow(3);
        session.tapRow(4);
        assertEquals(3, java.util.Collections.frequency(Host.spoken(), "播放列表内没歌曲"));
        assertEquals(OPTIONS, session.rows());
    }

    @Test
    public void songsAddedFromAFolderAndFromAllSongsArePlayedAndViewedInOrder() {
        create("我的歌");
        session.tapRow(1);
        // Folder row 2 is Music; its rows are select all, a.mp3 and b.mp3, so row 3 picks b.
        add(2, 3);
        assertTrue(Host.said("共添加[n2]1首歌曲"));
        assertEquals(Arrays.asList(b.getAbsolutePath()), members("我的歌"));
        // The add level now counts only songs not yet in the playlist: Music drops to one.
        assertEquals("the songs not yet in it", Arrays.asList("所有歌曲", "Music,共1首歌曲", "Download,共1首歌曲"),
                MusicListTest.spokenRows(session));
        session.tapRow(1);
        assertEquals(Arrays.asList("全部选择", "a.mp3", "c.mp3"), session.rows());
        // Row 1 selects all that remain, a and c, so two are added.
        session.tapRow(1);
        session.fling("right");
        assertTrue(Host.said("共添加[n2]2首歌曲"));
        assertEquals(OPTIONS, session.rows());
        session.tapRow(2);
        // With every local song already in the playlist, add has nothing to offer.
        assertTrue(Host.said("本地没有歌曲"));
        List<String> order = Arrays.asList(b.getAbsolutePath(), a.getAbsolutePath(), c.getAbsolutePath());
        // Members keep the order they were added in: b, then a and c.
        assertEquals(order, members("我的歌"));

        session.tapRow(4);
        assertEquals(Arrays.asList("b.mp3", "a.mp3", "c.mp3"), session.rows());
        session.back();
        session.tapRow(1);
        assertTrue(session.top() instanceof MusicPlayUI);
        assertEquals(b.getAbsolutePath(), MusicListTest.playing());
        // Playing starts from the first member with all three queued.
        assertEquals(3, MusicManager.getInstance().getQueue().size());
    }

    @Test
    public void removedSongsLeaveThePlaylistAndThePlayerQueue() {
        create("我的歌");
        session.tapRow(1);
        add(1, 1);
        session.tapRow(1);
        session.back();
        long id = MusicManager.getInstance().getQueueId();
        assertEquals(3, MusicManager.getInstance().getQueue().size());

        session.tapRow(3);
        assertTrue(session.top() instanceof MusicSelectActivity);
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), session.rows());
        session.newSpeech();
        session.tapRow(2);
        session.tapRow(3);
        session.tapRow(3);
        // newSpeech first empties the heard text, so the three taps say selected for b, selected
        // for c, then deselected for c, leaving only b chosen.
        assertEquals(Arrays.asList("已选中", "已选中", "取消选中"), session.newSpeech().subList(0, 3));
        session.fling("right");
        assertTrue(Host.said("共删除[n2]1首歌曲"));
        assertEquals(Arrays.asList(a.getAbsolutePath(), c.getAbsolutePath()), members("我的歌"));
        // The playing queue keeps its id and loses the removed song in place.
        assertEquals(id, MusicManager.getInstance().getQueueId());
        assertEquals(2, MusicManager.getInstance().getQueue().size());
    }

    @Test
    public void deletingAfterThePromptRemovesThePlaylistAndStopsItsPlayback() {
        create("我的歌");
        session.tapRow(1);
        add(1, 1);
        session.tapRow(1);
        session.back();
        // Leaving the player screen after play leaves the player paused.
        assertEquals(ShadowMediaPlayer.State.PAUSED, HostMediaPlayer.last.getState());

        session.tapRow(5);
        assertTrue(session.top() instanceof DialogActivity);
        assertTrue(Host.said("您确定要删除歌曲播放列表：我的歌吗？"));
        // A left fling dismisses the prompt and keeps all three members.
        session.fling("left");
        assertEquals(OPTIONS, session.rows());
        assertEquals(3, members("我的歌").size());

        session.tapRow(5);
        session.fling("right");
        assertTrue(Host.said("删除成功"));
        assertEquals(null, members("我的歌"));
        assertEquals(Arrays.asList("新建播放列表"), session.rows());
        // Deleting the playlist that was playing stops the player back to idle.
        assertEquals("the player was stopped", ShadowMediaPlayer.State.IDLE, HostMediaPlayer.last.getState());
    }

    @Test
    public void holdingEnterAppliesTheSelectionOnlyWhenSomethingIsSelected() {
        create("我的歌");
        session.tapRow(1);
        session.tapRow(2);
        session.tapRow(1);
        // With nothing selected a long enter press only says so and keeps the selection screen
        // open.
        holdEnter();
        assertTrue(Host.said("您没有选中任何歌曲"));
        assertTrue(session.top() instanceof MusicSelectActivity);

        session.tapRow(3);
        // With b selected, a long press reports the count and adds it.
        holdEnter();
        assertTrue(Host.said("您已选中1首歌曲"));
        assertTrue(Host.said("共添加[n2]1首歌曲"));
        assertEquals(Arrays.asList(b.getAbsolutePath()), members("我的歌"));
    }

    /** Enter held down until the key repeats ten times, then released. */
    private void holdEnter() {
        // Ten down events with repeat counts 0 to 9 make a long press, ended by one up event.
        for (int repeat = 0; repeat < 10; repeat++) {
            session.top().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, repeat));
        }
        session.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        session.settle();
    }
}
