/*
 * Drives the player screen, MusicPlayUI, under Robolectric through intents, taps, flings,
 * multi-touch events and keys. It checks what the screen shows, what is spoken and the state of
 * the controller held by MusicManager. playQueue queues songs a and b and launches the screen with
 * a position and a saved offset, then lets one second of main-looper time pass so the track loads
 * and plays. wait is how every timed behaviour is observed: it advances the looper by a set time
 * and then settles the session, for example for the delayed # seek.
 */
package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.elvator.hoststub.MediaStoreStandIn;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/** The player screen, driven by gestures and keys. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Session session = new Session();
    private File songA, songB;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        songA = Host.song("a.mp3", "甲");
        songB = Host.song("b.mp3", "乙");
    }

    /**
     * Advances the main looper clock by ms, then lets the session process what became due.
     */
    private void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        session.settle();
    }

    /** Opens the player on song n (from 0) of the queue a, b, as the lists do; a second later. */
    private MusicPlayUI playQueue(int n, int lastPosition) {
        // The queue must be in MusicManager before launch, since the screen reads its song from
        // positiontoplay in that queue; the speech drain leaves only what later steps cause.
        setQueue();
        MusicPlayUI ui = session.launch(MusicPlayUI.class,
                new Intent().putExtra("positiontoplay", n).putExtra("LastPosition", lastPosition));
        wait(1000);
        session.newSpeech();
        return ui;
    }

    private void setQueue() {
        ArrayList<Object> queue = new ArrayList<Object>();
        queue.add(new LocalSongItem(0, songA.getName(), songA.getAbsolutePath(), null));
        queue.add(new LocalSongItem(1, songB.getName(), songB.getAbsolutePath(), null));
        MusicManager.getInstance().setQueueWithId(queue, -2);
    }

    private static boolean playing() {
        return MusicManager.getInstance().getController().isPlaying();
    }

    /** Two fingers go dx across the screen quickly. */
    private void twoFingerFling(float dx) {
        // Both pointers start at the horizontal centre, 90 % down the screen.
        View root = session.top().getWindow().getDecorView();
        float x = root.getWidth() / 2f, y = root.getHeight() * 0.9f;
        long t = SystemClock.uptimeMillis();
        // Shifting pointer index 1 into the action bits makes POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(t, 0, MotionEvent.ACTION_DOWN, 1, x, y);
        touch(t, 0, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y);
        // The move at 50 ms and the lifts at 100 ms make the gesture fast enough to count as a
        // fling.
        touch(t, 50, MotionEvent.ACTION_MOVE, 2, x + dx, y);
        touch(t, 100, MotionEvent.ACTION_POINTER_UP | second, 2, x + dx, y);
        touch(t, 100, MotionEvent.ACTION_UP, 1, x + dx, y);
        session.settle();
    }

    private void touch(long down, long after, int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Each extra pointer sits 60 px to the right of the one before, so two fingers never
            // share a point.
            coords[i].x = x + 60 * i;
            coords[i].y = y;
        }
        // Event time is the down time plus after, so one gesture shares a single down time.
        MotionEvent event = MotionEvent.obtain(down, down + after, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        session.top().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void queuePositionPlaysFromTheLastPositionAndFillsTheScreen() {
        // LastPosition 65000 on song 1 (b.mp3); its 180000 ms length shows as 03:00.
        MusicPlayUI ui = playQueue(1, 65000);
        assertEquals("b.mp3", ui.titleView.getText().toString());
        assertEquals("03:00", ui.durationView.getText().toString());
        assertEquals(180000, ui.seekBar.getMax());
        // resumed 2 s before the saved position, then played a second
        assertTrue(ui.seekBar.getProgress() >= 63000 && ui.seekBar.getProgress() <= 64500);
        // Progress between 63000 and 64500 ms shows as 01:04.
        assertEquals("01:04", ui.currentTimeView.getText().toString());
        assertEquals("单击暂停或继续\n上滑播放上一曲，下滑播放下一曲\n左滑快退，右滑快进", ui.tipsView.getText().toString());
        assertTrue(Host.said("音乐播放界面"));
    }

    @Test
    public void openingWithoutExtrasShowsWhatPlays() {
        playQueue(1, 0);
        session.back();
        // Leaving the screen paused playback; with no extras it shows what the queue holds, and a
        // short press resumes it.
        MusicPlayUI ui = session.launch(MusicPlayUI.class, new Intent());
        session.press(50); // leaving paused it; a tap plays on
        wait(1000);
        assertTrue(playing());
        assertEquals("b.mp3", ui.titleView.getText().toString());
        assertEquals(1, MusicManager.getInstance().getCurrentIndex());
    }

    @Test
    public void aFilePathPlaysThatFileAndAMissingOneClosesTheScreen() {
        // A missing file closes the screen at once and starts no service.
        session.launch(MusicPlayUI.class, new Intent().putExtra("MusicPathName", songB.getParent() + "/gone.mp3"));
        assertNull(session.top());
        assertNull(session.service(MusicPlayService.class));

        MusicPlayUI ui = session.launch(MusicPlayUI.class, new Intent().putExtra("MusicPathName", songA.getAbsolutePath()));
        wait(1000);
        assertEquals("a.mp3", ui.titleView.getText().toString());
        // A file path replaces the queue with that single song.
        assertEquals(1, MusicManager.getInstance().getQueue().size());
        assertTrue(playing());
    }

    @Test
    public void viewCommandClosesWhenNothingPlaysAndStaysWhenItDoes() {
        // The cmd_music_view command with nothing playing closes the screen and writes 0 to the
        // DMMusicPlaying system setting.
        Intent view = new Intent().putExtra("MusicPathName", "cmd_music_view");
        session.launch(MusicPlayUI.class, view);
        assertNull(session.top());
        assertEquals(0, Settings.System.getInt(Host.app().getContentResolver(), "DMMusicPlaying", -1));

        setQueue();
        MusicPlayService.launch(Host.app(), 0); // as a song list plays in the background
        session.settle();
        MusicPlayUI ui = session.launch(MusicPlayUI.class, view);
        wait(1000);
        assertEquals(ui, session.top());
        assertEquals("a.mp3", ui.titleView.getText().toString());
    }

    @Test
    public void marketPathIsStreamedUnderItsGivenName() {
        // Streaming needs the stub server; each pass of the loop advances a second until the title
        // is filled.
        Host.startServer();
        final MusicPlayUI ui = session.launch(MusicPlayUI.class, new Intent()
                .putExtra("MusicPathName", "http://media.example/media/song/1001.mp3")
                .putExtra("music_from_market", true).putExtra("songname_from_market", "晨光"));
        Host.idleUntil(() -> {
            wait(1000);
            return ui.titleView.getText().length() > 0;
        });
        assertEquals("晨光", ui.titleView.getText().toString());
        // 00:12 is the length of the served file, and the server log proves it was fetched.
        assertEquals("00:12", ui.durationView.getText().toString());
        assertTrue(LocalServer.log().toString().contains("/media/song/1001.mp3"));
    }

    @Test
    public void dataUriPlaysUnderItsDisplayName() throws Exception {
        // An empty c.mp3 is registered in the media store; the screen is expected to show its file
        // name and a 03:00 length.
        File c = new File(songA.getParentFile(), "c.mp3");
        c.createNewFile();
        Uri uri = MediaStoreStandIn.addSong(Host.app().getContentResolver(), c, "丙");
        MusicPlayUI ui = session.launch(MusicPlayUI.class, new Intent(Intent.ACTION_VIEW, uri));
        wait(1000);
        assertEquals("c.mp3", ui.titleView.getText().toString());
        assertEquals("03:00", ui.durationView.getText().toString());
        assertTrue(playing());
    }

    @Test
    public void longPressAfterTheOnlySongFailedStaysOnThePlayer() {
        Uri uri = Uri.parse("content://media/external/audio/media/99");
        // Playback of this URI is made to throw, so the only song fails and the queue ends empty;
        // a long press then keeps the player on top instead of opening the menu.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.app(), uri), new IOException("gone"));
        MusicPlayUI ui = session.launch(MusicPlayUI.class, new Intent(Intent.ACTION_VIEW, uri));
        wait(1000);
        assertTrue(MusicManager.getInstance().getQueue().isEmpty());
        session.press(1000);
        assertEquals(ui, session.top());
    }

    @Test
    public void tapAndEnterToggleAndPausingSpeaksTheTime() {
        playQueue(0, 0);
        session.press(50);
        assertFalse(playing());
        // One second in, the pause speaks the position as 0 min 1 s; Enter and DPAD_CENTER toggle
        // as well.
        assertEquals(Arrays.asList("暂停，[n2]0分1秒"), session.newSpeech());
        session.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(playing());
        session.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(playing());
        assertEquals(Arrays.asList("暂停，[n2]0分1秒"), session.newSpeech());
    }

    @Test
    public void flingsAndKeysGoToThePreviousAndNextSong() {
        MusicPlayUI ui = playQueue(0, 0);
        // A downward fling goes to the next song and an upward one to the previous; DPAD down and
        // up do the same.
        session.fling("down");
        wait(1000);
        assertEquals(1, MusicManager.getInstance().getCurrentIndex());
        assertEquals("b.mp3", ui.titleView.getText().toString());
        session.fling("up");
        wait(1000);
        assertEquals("a.mp3", ui.titleView.getText().toString());
        session.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, MusicManager.getInstance().getCurrentIndex());
        session.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, MusicManager.getInstance().getCurrentIndex());
        assertTrue(playing());
    }

    @Test
    public void twoFingerFlingsStarPoundAndDraggingSeekAndSpeakTheTime() {
        MusicPlayUI ui = playQueue(0, 10000);
        session.press(50);
        // Taken after the pause so later seeks compare against a fixed position.
        int at = MusicManager.getInstance().getController().getPosition(); // the position
        session.newSpeech();
        // A 200 px two-finger fling moves 500 ms forward, and the same fling leftward moves back.
        twoFingerFling(200);
        assertEquals(at + 500, ui.seekBar.getProgress());
        twoFingerFling(-200);
        assertEquals(at, ui.seekBar.getProgress());
        session.key(KeyEvent.KEYCODE_POUND);
        assertEquals(at, ui.seekBar.getProgress()); // a second # may still follow
        wait(1300);
        // The # seek of 2000 ms lands only after the wait, and the controller follows the bar.
        assertEquals(at + 2000, ui.seekBar.getProgress());
        assertEquals(at + 2000, MusicManager.getInstance().getController().getPosition());
        session.key(KeyEvent.KEYCODE_STAR);
        wait(300);
        assertEquals(at, ui.seekBar.getProgress());
        // The spoken times assume the paused position lies in the ninth second, so +2000 ms reads
        // as 11 s.
        assertEquals(Arrays.asList("[n2]0分9秒", "[n2]0分11秒", "[n2]0分9秒"), session.newSpeech());
        assertEquals(at, MusicManager.getInstance().getController().getPosition());
        session.swipe(64, 0, 1000); // a slow one-finger drag to the right
        wait(300);
        int dragged = ui.seekBar.getProgress();
        // A slow 64 px drag moves more than 10 s; the spoken text is derived from the final
        // progress, for example 75000 ms reads 1 min 15 s.
        assertTrue(dragged > at + 10000);
        assertEquals(dragged, MusicManager.getInstance().getController().getPosition());
        assertEquals(Arrays.asList("[n2]" + (dragged / 60000) + "分" + (dragged / 1000 % 60) + "秒"), session.newSpeech());
    }

    @Test
    public void theRightArrowKeySeeksForwardAndSpeaksThePosition() {
        MusicPlayUI ui = playQueue(0, 10000);
        session.press(50);
        int at = MusicManager.getInstance().getController().getPosition(); // the position
        session.newSpeech();
        session.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        wait(300);
        // One right-arrow press moves by the seek bar's key increment.
        int step = ui.seekBar.getKeyProgressIncrement();
        assertEquals(at + step, ui.seekBar.getProgress());
        assertEquals(at + step, MusicManager.getInstance().getController().getPosition());
        int now = at + step;
        assertEquals(Arrays.asList("[n2]" + (now / 60000) + "分" + (now / 1000 % 60) + "秒"), session.newSpeech());
    }

    @Test
    public void seekingStopsTwoSecondsBeforeTheEndAndAtTheStart() {
        MusicPlayUI ui = playQueue(0, 0);
        session.press(50);
        session.newSpeech();
        // Star at 0 stays at 0, and a long drag stops at 178000, 2000 ms before the 180000 ms end.
        session.key(KeyEvent.KEYCODE_STAR);
        wait(300);
        assertEquals(0, ui.seekBar.getProgress());
        session.swipe(1000, 0, 1000);
        wait(300);
        assertEquals(178000, ui.seekBar.getProgress());
        assertEquals(178000, MusicManager.getInstance().getController().getPosition());
        assertEquals(Arrays.asList("[n2]0分0秒", "[n2]2分58秒"), session.newSpeech());
    }

    @Test
    public void verticalMovesAndDigitsSetTheVolume() {
        playQueue(0, 0);
        // Digits set the volume in tens, 5 giving 50 %, with 0 meaning 100 %.
        session.key(KeyEvent.KEYCODE_5);
        assertEquals(Arrays.asList("音乐音量设置为百分之50"), session.newSpeech());
        // Each step of a slow upward drag adds 10 points, starting from 50; the last announcement
        // matches MusicPlayService.volume.
        session.swipe(0, -200, 1000); // slowly up
        List<String> up = session.newSpeech();
        assertEquals("音乐音量设置为百分之60", up.get(0));
        assertEquals("音乐音量设置为百分之" + MusicPlayService.volume, up.get(up.size() - 1));
        int before = MusicPlayService.volume;
        session.swipe(0, 100, 1000); // slowly down
        assertEquals("音乐音量设置为百分之" + (before - 10), session.newSpeech().get(0));
        session.key(KeyEvent.KEYCODE_0);
        assertEquals(100, MusicPlayService.volume);
        assertEquals(Arrays.asList("音乐音量设置为百分之100"), session.newSpeech());
    }

    @Test
    public void longPressOpensThePlayMenuForTheCurrentSong() {
        playQueue(1, 0);
        // The long press passes playUI_Enter and the current queue index to the menu; back returns
        // to the player.
        session.press(1000);
        assertTrue(session.top() instanceof MusicPlayMenu);
        Intent menu = session.top().getIntent();
        assertTrue(menu.getBooleanExtra("playUI_Enter", false));
        assertEquals(1, menu.getIntExtra("positiontoplay", -1));
        session.back();
        assertTrue(session.top() instanceof MusicPlayUI);
    }

    @Test
    public void backLeavesSilentlyWhilePlayingAndSaysSoWhenPaused() {
        playQueue(0, 0);
        // Back while playing leaves without speaking and pauses; the next screen opens paused, so
        // its left fling leaves and speaks.
        session.back();
        assertNull(session.top());
        assertFalse(Host.said("返回"));

        session.launch(MusicPlayUI.class, new Intent());
        session.fling("left");
        assertNull(session.top());
        assertTrue(Host.said("返回"));
    }

    @Test
    public void theSongLastPlayedHereIsOfferedByNameInTheMainMenu() throws Exception {
        // Played by path, then the main menu lists the file name as its last row; an upward fling
        // from the top wraps to that row and speaks the name without its extension.
        File flac = Host.song("晨曲.flac", "丙");
        session.launch(MusicPlayUI.class, new Intent().putExtra("MusicPathName", flac.getAbsolutePath()));
        wait(1000);
        session.back();
        session.launch(MusicList.class, new Intent(Intent.ACTION_MAIN));
        session.back(); // past the app's name
        List<String> rows = session.rows();
        assertEquals("晨曲.flac", rows.get(rows.size() - 1));
        session.newSpeech();
        session.fling("up"); // from the top round to the last row
        assertEquals(Arrays.asList("上次播放音乐：晨曲"), session.newSpeech());
    }
}
