/*
 * Exercises the song action menu, MusicPlayMenu, under Robolectric for local files, two kinds of
 * online song, radio stations, and the menu the player opens. setUp resets the shared MusicManager
 * singleton, writes two local songs, starts the stub server and opens the song list. Helpers then
 * open the menu in one of two ways: as the online lists do, by setting a queue and calling
 * MusicPlayMenu.launch, or by selecting a local row and flinging right. Assertions read the menu
 * rows, the speech recorded by Host, the DownloadProvider table, the clipboard, preferences and
 * scheduled alarms. Because MusicManager outlives each test, its reset in setUp must come before
 * anything else touches it.
 */
package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import com.elvator.common.ContentDetailView;
import com.elvator.common.DataItem;
import com.elvator.common.Preferences;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.kw.KWSongItem;
import com.elvator.music.qq.MainAllSearchActivity;
import com.elvator.music.source.SongSource;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/** The play menu for each kind of item, opened as the lists and the player open it. */
@RunWith(RobolectricTestRunner.class)
public class PlayMenuTest {
    /**
     * Local rows in order when nothing plays and the song has an audio track; while a song plays
     * they sit at indices 1 to 5, between the play-state row and the row that opens the player.
     */
    private static final String[] LOCAL_ROWS = { "倍速播放", "设为铃声", "删除", "剪辑", "定时暂停" };
    private Session session;
    private MusicList list;
    private File songA;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.startServer();
        // The singleton keeps its controller, callbacks, live handle and queue across tests, so
        // each is cleared here; otherwise a queue left by an earlier test could decide which item
        // a menu opens on.
        MusicManager manager = MusicManager.getInstance();
        manager.setController(null);
        manager.setCallback(null);
        manager.setLyric(null);
        manager.setLiveHandle(null);
        manager.setQueueWithId(new ArrayList<Object>(), -1);
        // a.mp3 has an audio track (clip is offered), b.mp3 has none
        songA = Host.song("a.mp3", "歌手甲", LocalServer.sineWav(8000, 440, 1));
        Host.song("b.mp3", "歌手乙");
        session = new Session();
        list = session.launch(MusicList.class, new Intent(Intent.ACTION_MAIN));
        session.fling("right"); // confirms the app name
        // Drains the speech said so far, so later checks see only what the test itself causes.
        session.newSpeech();
    }

    /**
     * A QQ-sourced online song; the copy and share checks in linksAreCopiedAndShared find no link
     * for it.
     */
    private static SongItem qqSong(String id, String name, String singer) {
        return new SongItem(id, name, singer, null, 0, SongSource.QQ_SONG, OLMusicType.QQMusicEnum);
    }

    /**
     * The singer is always the same, which the singer-search test relies on; minfo is a
     * ';'-separated list of level, bitrate, format and size entries, and with two entries the
     * download asks for a quality first, while with one it downloads directly.
     */
    private static KWSongItem kwSong(long rid, String name, String minfo) {
        return new KWSongItem(rid, 0, null, name, "林小舟", null, 12, null, 0, "MUSIC_" + rid, "", minfo);
    }

    /**
     * Two qualities, listed as 320 mp3 then 48 aac, so in the quality list row 1 picks the 320 mp3
     * file and row 2 the 48 aac one (see the download tests).
     */
    private static final String KW_QUALITIES = "level:p,bitrate:320,format:mp3,size:0.47Mb;level:s,bitrate:48,format:aac,size:0.07Mb";

    /**
     * The part of the id after the "station:" prefix is what the download link ends with; for
     * example book1 downloads as .../station/book1.mp3.
     */
    private static BaseItem station(String station, String title) {
        BaseItem item = new BaseItem();
        item.setId("station:" + station);
        item.setTitle(title);
        item.setDesc("有声小说");
        item.setMethod("QingTingFM");
        return item;
    }

    /** What the online lists do on a right fling: the queue, then the menu for one of its items. */
    private MusicPlayMenu menuFor(Object... queue) {
        // Index 0 makes the first queue element the current one, matching the position passed to
        // launch; settle then runs the queued main-looper work so the menu is on top.
        MusicManager.getInstance().setQueueWithIndex(Arrays.asList(queue), 0);
        MusicPlayMenu.launch(list, 0);
        session.settle();
        return (MusicPlayMenu) session.top();
    }

    /** The local song list, row n selected and flung right. */
    private MusicPlayMenu localMenu(int n) {
        // The list opens on its main menu, where the 1-based row 2 enters the local songs; once
        // inside, that row label is gone and the tap is skipped.
        if (session.rows().contains("本地歌曲")) {
            session.tapRow(2);
        }
        session.selectRow(n);
        session.fling("right");
        return (MusicPlayMenu) session.top();
    }

    /** Plays local song n from the list, as a tap on its row does. */
    private void play(int n) {
        // Taps row 2 unconditionally, so this must start from the main menu, then waits until the
        // controller really plays.
        session.tapRow(2);
        session.tapRow(n);
        Host.idleUntil(() -> MusicManager.getInstance().getController().isPlaying());
    }

    /** A second tap on the playing song opens the player; a long press there opens the menu. */
    private MusicPlayMenu playerMenu(int n) {
        // A second tap on the row that is already playing opens MusicPlayUI, and a 1000 ms press
        // there is the long press that opens the menu.
        play(n);
        session.tapRow(n);
        assertTrue(session.top() instanceof MusicPlayUI);
        session.press(1000);
        return (MusicPlayMenu) session.top();
    }

    private void tap(String row) {
        // rows() is 0-based while tapRow counts from 1, hence the +1; the failure message lists
        // the rows on screen.
        int i = session.rows().indexOf(row);
        assertTrue(row + " not in " + session.rows(), i >= 0);
        session.tapRow(i + 1);
    }

    private static List<String> downloads() {
        List<String> uris = new ArrayList<String>();
        // Sorted by _id, so the list comes back in the order downloads were added.
        Cursor c = Host.app().getContentResolver().query(DownloadProvider.CONTENT_URI, new String[] { "uri" }, null, null, "_id");
        while (c.moveToNext()) {
            uris.add(c.getString(0));
        }
        c.close();
        return uris;
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip; this throws if nothing was copied.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String detailText() {
        assertTrue("top: " + session.top(), session.top() instanceof ContentDetailView);
        // ContentDetailView carries its text in the ContentDetail extra.
        return session.top().getIntent().getStringExtra("ContentDetail");
    }

    @Test
    public void menuSetsPerItemType() {
        // Row 2 is b.mp3, which has no audio track, so its menu lacks the clip row.
        localMenu(2);
        assertTrue(session.newSpeech().contains("歌曲操作"));
        assertEquals(Arrays.asList("倍速播放", "设为铃声", "删除", "定时暂停"), session.rows()); // b.mp3: no clip
        // A long press on the menu repeats its title and says which kind of screen it is.
        session.press(1000);
        assertTrue(Host.said("歌曲操作，该界面是个列表界面"));
        session.back();
        localMenu(1);
        assertEquals(Arrays.asList(LOCAL_ROWS), session.rows());
        session.back();

        // QQ songs start with the info row and end with the timer; KW songs drop both and add the
        // two lyric rows; stations match QQ minus the singer search.
        menuFor(qqSong("1001", "晨光", "林小舟"));
        assertEquals(Arrays.asList("歌曲信息", "下载这首歌曲", "下载全部歌曲", "分享歌曲链接", "复制歌曲链接",
                "察看该歌手的所有歌曲", "定时暂停"), session.rows());
        session.back();
        menuFor(kwSong(1001, "晨光", KW_QUALITIES));
        assertEquals(Arrays.asList("下载这首歌曲", "下载全部歌曲", "分享歌曲链接", "复制歌曲链接",
                "察看该歌手的所有歌曲", "查看歌词", "复制歌词"), session.rows());
        session.back();
        menuFor(station("book1", "湖畔故事 第一集"));
        assertEquals(Arrays.asList("歌曲信息", "下载这首歌曲", "下载全部歌曲", "分享歌曲链接", "复制歌曲链接", "定时暂停"),
                session.rows());
        session.back();
        // the player opens the info set of a KW song
        MusicManager.getInstance().setQueueWithIndex(Arrays.asList(kwSong(1001, "晨光", KW_QUALITIES)), 0);
        // With playUI_Enter set, as the player opens it, a KW song's menu starts with the info row
        // and has the timer at index 8.
        list.startActivityForResult(new Intent(list, MusicPlayMenu.class).putExtra("playUI_Enter", true)
                .putExtra("positiontoplay", 0), 1);
        session.settle();
        assertEquals("歌曲信息", session.rows().get(0));
        assertEquals("定时暂停", session.rows().get(8));
    }

    @Test
    public void whilePlayingPauseContinueAndOpenThePlayer() {
        // Playing first adds the play-state row at index 0 and the open-player row at index 6
        // around the local rows.
        play(1);
        localMenu(1);
        List<String> rows = session.rows();
        assertEquals("暂停", rows.get(0));
        assertEquals(Arrays.asList(LOCAL_ROWS), rows.subList(1, 6));
        assertEquals("进入播放界面", rows.get(6));
        // Captured once, because pausing and resuming act on this same controller while the first
        // row relabels between pause and continue.
        PlaybackController controller = MusicManager.getInstance().getController();
        tap("暂停");
        assertFalse(controller.isPlaying());
        assertEquals("继续播放", session.rows().get(0));
        tap("继续播放");
        assertTrue(controller.isPlaying());
        assertEquals("暂停", session.rows().get(0));
        tap("进入播放界面");
        assertTrue(session.top() instanceof MusicPlayUI);
    }

    @Test
    public void songInfoForEachOnlineType() {
        menuFor(qqSong("1001", "晨光", "林小舟"));
        tap("歌曲信息");
        assertEquals("您当前的歌曲信息为：\n\n歌曲名：晨光\n歌手名：林小舟\n歌曲来源：QQ音乐", detailText());
        // The detail screen is asked for text size 20.
        assertEquals(20, session.top().getIntent().getIntExtra("TextSize", 0));
        session.back();
        // Two backs: one closes the detail view, the next the menu.
        session.back();
        menuFor(station("book1", "湖畔故事 第一集"));
        tap("歌曲信息");
        // A station shows a status line taken from its description where a song shows its singer.
        assertEquals("您当前的歌曲信息为：\n\n歌曲名：湖畔故事 第一集\n状态：有声小说\n歌曲来源：酷狗音乐", detailText());
        session.back();
        session.back();
        MusicManager.getInstance().setQueueWithIndex(Arrays.asList(kwSong(1001, "晨光", KW_QUALITIES)), 0);
        list.startActivityForResult(new Intent(list, MusicPlayMenu.class).putExtra("playUI_Enter", true)
                .putExtra("positiontoplay", 0), 1);
        session.settle();
        tap("歌曲信息");
        assertEquals("您当前的歌曲信息为：\n\n歌曲名：晨光\n歌手名：林小舟\n歌曲来源：酷我音乐", detailText());
    }

    @Test
    public void kwLyricsAreShownAndCopied() {
        menuFor(kwSong(1001, "晨光", KW_QUALITIES));
        tap("查看歌词");
        // Lyrics are fetched in the background; the loop below settles the session each pass until
        // the detail view is on top.
        assertTrue(Host.said("正在获取歌词"));
        Host.idleUntil(() -> { session.settle(); return session.top() instanceof ContentDetailView; });
        assertTrue(detailText().startsWith("晨光 - 林小舟\n第一缕光落在窗台"));
        session.back();
        tap("复制歌词");
        assertTrue(clipboard().startsWith("晨光 - 林小舟"));
        assertTrue(Host.said("已复制"));
        session.back();
        // a song without a lyric
        menuFor(kwSong(1003, "远行", "level:h,bitrate:128,format:mp3,size:0.22Mb"));
        tap("查看歌词");
        Host.idleUntil(() -> Host.said("很抱歉，暂时找不到歌词"));
        session.back();
        // a song the server does not know
        menuFor(kwSong(9999, "无名", null));
        tap("查看歌词");
        Host.idleUntil(() -> Host.said("搜索失败"));
    }

    @Test
    public void singerSearchOpensTheSearchList() {
        menuFor(qqSong("1001", "晨光", "林小舟"));
        tap("察看该歌手的所有歌曲");
        assertTrue(session.top() instanceof MainAllSearchActivity);
        // The search list gets the song's singer as its keyword extra.
        assertEquals("林小舟", session.top().getIntent().getStringExtra("keyword"));
        assertTrue(Host.said("已进入林小舟歌曲列表"));
        session.back();
        session.back();
        menuFor(kwSong(1002, "海边的风", KW_QUALITIES));
        tap("察看该歌手的所有歌曲");
        assertEquals("林小舟", session.top().getIntent().getStringExtra("keyword"));
    }

    @Test
    public void linksAreCopiedAndShared() {
        MusicPlayMenu menu = menuFor(kwSong(1001, "晨光", KW_QUALITIES));
        tap("复制歌曲链接");
        // A KW link is built from the rid and the first quality's bitrate and format: 1001 with
        // 320 mp3 gives 1001_320.mp3.
        assertEquals("http://mobi.zenrevik.cn/media/kw/1001_320.mp3", clipboard());
        assertTrue(Host.said("已复制"));
        // clickRow takes the 0-based index from rows(); the chooser is read back as the next
        // activity the application started.
        menu.mListView.clickRow(session.rows().indexOf("分享歌曲链接"));
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("一首晨光送给你，希望你会喜欢。http://mobi.zenrevik.cn/media/kw/1001_320.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
        session.back();
        // an online song whose link is not known yet
        menuFor(qqSong("1001", "晨光", "林小舟"));
        tap("复制歌曲链接");
        assertTrue(Host.said("复制失败，获取不到链接"));
        tap("分享歌曲链接");
        assertTrue(Host.said("分享失败，获取不到链接"));
    }

    @Test
    public void downloadThisSongForEachOnlineType() {
        MusicPlayMenu menu = menuFor(qqSong("1004", "雨季来临", "陈雨桐"));
        tap("下载这首歌曲");
        // QQ downloads go through a background request, hence the wait until the row appears.
        Host.idleUntil(() -> downloads().contains("http://music-service.example:8080/media/song/1004.mp3"));
        assertTrue(Host.said("歌曲已加入下载列表"));
        session.settle();
        // After queueing a download the menu stays on top.
        assertTrue(session.top() == menu);
        session.back();
        menuFor(station("book1", "湖畔故事 第一集"));
        tap("下载这首歌曲");
        Host.idleUntil(() -> downloads().contains("http://radio.example:8080/media/station/book1.mp3"));
        session.back();
        // a KW song with two qualities: the quality first
        menuFor(kwSong(1001, "晨光", KW_QUALITIES));
        tap("下载这首歌曲");
        assertTrue(Host.said("音乐品质选择，"));
        assertEquals(Arrays.asList("高品质", "流畅品质"), session.rows());
        // Row 2 picks the 48 aac quality, and the menu then returns.
        session.tapRow(2);
        Host.idleUntil(() -> downloads().contains("http://mobi.zenrevik.cn/media/kw/1001_48.aac"));
        session.settle();
        assertEquals("下载这首歌曲", session.rows().get(0));
        // the same song again: no second row, still announced
        session.newSpeech();
        tap("下载这首歌曲");
        session.tapRow(2);
        Host.idleUntil(() -> Host.said("歌曲已加入下载列表") && session.newSpeech().contains("歌曲已加入下载列表"));
        // Three rows in all: the QQ song, the station and one KW row, since the repeated KW
        // download adds none.
        assertEquals(3, downloads().size());
    }

    @Test
    public void downloadAllAfterThePrompt() {
        menuFor(qqSong("1001", "晨光", "林小舟"), qqSong("1002", "海边的风", "林小舟"));
        tap("下载全部歌曲");
        // The right fling confirms the prompt.
        assertTrue(Host.said("此操作将会下载本页所有曲目"));
        session.fling("right");
        Host.idleUntil(() -> downloads().size() == 2);
        session.back();
        session.newSpeech();
        menuFor(kwSong(1004, "雨季来临", KW_QUALITIES), kwSong(1006, "星河", KW_QUALITIES));
        tap("下载全部歌曲");
        session.fling("right");
        assertEquals(Arrays.asList("高品质", "流畅品质"), session.rows());
        // One quality choice covers the whole batch; row 1 gives 320 mp3 for both songs, bringing
        // the table to 4 rows.
        session.tapRow(1);
        Host.idleUntil(() -> downloads().size() == 4);
        assertTrue(downloads().contains("http://mobi.zenrevik.cn/media/kw/1006_320.mp3"));
        session.settle();
        // The batch is announced once, not once per song.
        assertEquals(1, session.newSpeech().stream().filter(s -> s.equals("歌曲已加入下载列表")).count());
        session.back();
        // radio: each item's link is asked for in the background; one without a link is skipped
        MusicManager.getInstance().setLiveHandle(new com.elvator.music.dmlive.PagedSourceQuery("13301", null, 1, 1, 5));
        menuFor(station("gone", "停播节目"), station("book2", "湖畔故事 第二集"));
        tap("下载全部歌曲");
        session.fling("right");
        Host.idleUntil(() -> downloads().contains("http://radio.example:8080/media/station/book2.mp3"));
        // 4 earlier rows plus book2; the station named gone adds none.
        assertEquals(5, downloads().size());
    }

    @Test
    public void kwSongWithoutQualitiesDownloadsDirectly() {
        menuFor(kwSong(1003, "远行", "level:h,bitrate:128,format:mp3,size:0.22Mb"), kwSong(1005, "窗外", null));
        tap("下载这首歌曲");
        // A single quality downloads at its own bitrate, here 128 mp3, without a prompt.
        Host.idleUntil(() -> downloads().contains("http://mobi.zenrevik.cn/media/kw/1003_128.mp3"));
        assertTrue(Host.said("歌曲已加入下载列表"));
        tap("下载全部歌曲");
        session.fling("right");
        // The song with no minfo is expected to download as the 48 aac file.
        Host.idleUntil(() -> downloads().contains("http://mobi.zenrevik.cn/media/kw/1005_48.aac"));
        assertEquals(2, downloads().size());
    }

    @Test
    public void sleepTimerPausesAndTheOpenMenuFollows() {
        play(1);
        localMenu(1);
        tap("定时暂停");
        assertTrue(Host.said("定时睡眠"));
        // Index 1 of the timer list is the 5-minute entry; tapRow(2) picks it, and the preference
        // stores its index, 1.
        assertEquals("5分钟", session.rows().get(1));
        session.tapRow(2);
        assertTrue(Host.said("定时关闭设置成功"));
        assertEquals(1, Preferences.getInstance().getInt("Music_AutoSleep", 0));
        assertTrue(session.top() instanceof MusicList);
        MusicPlayMenu menu = localMenu(1);
        // While playing, item 5 is the timer row (play state, speed, ringtone, delete, clip,
        // timer), and its description shows the chosen time.
        assertEquals("5分钟", DataItem.descriptionOf(menu.mItemList.get(5)));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due about five minutes from now, within 5 s.
        assertEquals(5 * 60000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
        // Firing the alarm pauses playback, and the menu still open refreshes: the continue row
        // replaces pause and the open-player row goes.
        alarms.fireAlarm(alarm);
        session.settle();
        assertFalse(MusicManager.getInstance().getController().isPlaying());
        assertEquals("继续播放", session.rows().get(0)); // the open menu is refreshed
        assertFalse(session.rows().contains("进入播放界面"));
    }

    @Test
    public void speedIsSet() {
        localMenu(1);
        tap("倍速播放");
        assertTrue(Host.said("倍数选择"));
        // Row index 3 is speed value 3; tapRow(4) is the same row counted from 1, and the
        // preference stores 3.
        assertEquals(PlaybackSpeed.values()[3].getLabel(), session.rows().get(3));
        session.tapRow(4);
        assertTrue(Host.said("设置成功!"));
        assertEquals(3, Preferences.getInstance().getInt("Music_PlaySpeed", 0));
        assertTrue(session.top() instanceof MusicList);
        localMenu(1);
        // With nothing playing, item 0 is the speed row, and its description shows the chosen
        // label.
        assertEquals(PlaybackSpeed.values()[3].getLabel(), DataItem.descriptionOf(((MusicPlayMenu) session.top()).mItemList.get(0)));
    }

    @Test
    public void ringtoneIsSet() {
        localMenu(1);
        tap("设为铃声");
        assertTrue(Host.said("设置铃声成功"));
        // The default ringtone URI must resolve to the media row of a.mp3, flagged is_ringtone 1.
        android.net.Uri tone = android.media.RingtoneManager.getActualDefaultRingtoneUri(Host.app(),
                android.media.RingtoneManager.TYPE_RINGTONE);
        android.database.Cursor c = Host.app().getContentResolver().query(tone,
                new String[] { "_data", "is_ringtone" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(songA.getPath(), c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void clipOpensTheEditor() {
        localMenu(1);
        tap("剪辑");
        // Clipping opens the player in edit mode with the song path and the audio_edit flag.
        assertTrue(session.top() instanceof MusicPlayUI);
        assertEquals(songA.getPath(), session.top().getIntent().getStringExtra("MusicPathName"));
        assertTrue(session.top().getIntent().getBooleanExtra("audio_edit", false));
    }

    @Test
    public void deleteFromThePlayerAfterConfirming() {
        playerMenu(1);
        assertEquals(Arrays.asList(LOCAL_ROWS), session.rows().subList(1, 6)); // after the play-state row
        // The right fling confirms the deletion; the file and its media row are gone and the list,
        // not the player, ends on top.
        tap("删除");
        assertTrue(Host.said("确定要删除该歌曲吗？"));
        session.fling("right");
        assertTrue(Host.said("删除成功"));
        assertFalse(songA.exists());
        Cursor c = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
                new String[] { songA.getPath() }, null);
        assertEquals(0, c.getCount());
        c.close();
        assertTrue("top: " + session.top(), session.top() instanceof MusicList);
    }
}
