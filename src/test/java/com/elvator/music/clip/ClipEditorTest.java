package com.elvator.music.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayUI;
import com.elvator.music.tv.R;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/** Editing a clip of a local file on the player screen ("audio_edit"), as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class ClipEditorTest {
    private static final String SAVED = "文件已保存至储存卡、音乐修剪目录";
    private final Session session = new Session();
    private File song;
    private MusicPlayUI ui;
    private SeekBar bar;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        song = Host.song("clip.mp3", "甲");
    }

    /** Opens the song for editing, lets it play a second and pauses it with a tap. */
    private void edit() {
        ui = session.launch(MusicPlayUI.class, new Intent()
                .putExtra("MusicPathName", song.getAbsolutePath()).putExtra("audio_edit", true));
        wait(1000);
        bar = (SeekBar) ui.findViewById(R.id.seekBar1);
        session.press(50);
        session.newSpeech();
    }

    private void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        session.settle();
    }

    /** # once: 2 s on, after the second in which a second # would export, and the seek. */
    private void forward() {
        session.key(KeyEvent.KEYCODE_POUND);
        wait(1300);
    }

    private void longPress() {
        session.press(1000);
    }

    private void hold(int code) {
        Activity screen = session.top();
        long t = SystemClock.uptimeMillis();
        screen.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        screen.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        screen.dispatchKeyEvent(new KeyEvent(t, t + 700, KeyEvent.ACTION_UP, code, 0));
        session.settle();
    }

    /** Marks the span from the bar to 2 s on, which opens the span menu. */
    private void markTwoSeconds() {
        longPress();
        forward();
        longPress();
        assertTrue(session.dialog() instanceof ClipListDialog);
    }

    private void touchBar(float fraction) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float x = at[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = at[1] + bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        ui.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ui.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        session.settle();
    }

    private void saveAs(String name) {
        session.type(name);
        session.key(KeyEvent.KEYCODE_ENTER);
    }

    /** Writes ten seconds of a sine, 8 kHz mono 16-bit WAV (160000 data bytes), into the song. */
    private void writeWav() throws IOException {
        Files.write(song.toPath(), LocalServer.sineWav(8000, 440, 10));
    }

    /** Bytes of the 128 ms samples from the one holding fromMs up to the last starting before toMs. */
    private static long samples(long fromMs, long toMs) {
        return 2048 * ((toMs + 127) / 128 - fromMs / 128);
    }

    /** Bytes of the samples a deleted span loses: those starting in it, up to the one holding its end. */
    private static long cut(long fromMs, long toMs) {
        return 2048 * (toMs / 128 - (fromMs + 127) / 128);
    }

    private static File trimmed(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "音乐修剪"), name);
    }

    private static boolean playing() {
        return MusicManager.getInstance().getController().isPlaying();
    }

    @Test
    public void longPressesMarkASpanWhoseMenuPlaysItOnce() {
        edit();
        assertEquals("长按设为起始点\n再次长按弹出操作菜单", ((TextView) ui.findViewById(R.id.op_tips)).getText().toString());
        int start = bar.getProgress();
        markTwoSeconds();
        assertEquals(4, ((ListView) session.dialog().findViewById(R.id.list)).getAdapter().getCount());

        session.tapRow(1);
        assertEquals(start, bar.getProgress());
        assertTrue(playing());
        wait(2100);
        assertTrue(Host.said("点击播放虫听"));
        assertEquals(start + 2000, bar.getProgress());
        assertFalse(playing());
    }

    @Test
    public void heldKeysMarkRefuseATooShortSpanAndTheMenuClearsOrLeaves() {
        edit();
        hold(KeyEvent.KEYCODE_ENTER);
        hold(KeyEvent.KEYCODE_ENTER);
        assertTrue(Host.said("结束点和起始点距离太小！"));
        assertNull(session.dialog());
        session.key(KeyEvent.KEYCODE_DPAD_DOWN); // the end of the track ends the span
        assertTrue(session.dialog() instanceof ClipListDialog);
        session.back();
        assertNull(session.dialog());
        session.key(KeyEvent.KEYCODE_DPAD_DOWN);
        session.tapRow(4); // clear the marks
        assertNull(session.dialog());
        session.key(KeyEvent.KEYCODE_DPAD_DOWN); // nothing marked: neither a span nor the next song
        assertNull(session.dialog());
        assertEquals(0, MusicManager.getInstance().getCurrentIndex());
    }

    @Test
    public void deletedSpansShortenTheTimelineAndSeeksSkipThem() {
        edit();
        int p = bar.getProgress();
        forward();
        forward();
        markTwoSeconds(); // p+4000 .. p+6000
        session.tapRow(2);
        assertTrue(Host.said("已删除！"));
        assertEquals(178000, bar.getMax());
        assertEquals(p + 4000, bar.getProgress());

        session.key(KeyEvent.KEYCODE_STAR);
        longPress();
        session.key(KeyEvent.KEYCODE_STAR);
        longPress(); // p .. p+2000, marked backwards
        session.tapRow(2);
        assertEquals(176000, bar.getMax());
        assertEquals("02:56", ((TextView) ui.findViewById(R.id.duration)).getText().toString());
        assertEquals(p, bar.getProgress());

        session.newSpeech();
        forward();
        // p+2000 on the trimmed bar lies after both deleted spans in the track
        assertEquals(p + 6000, MusicManager.getInstance().getController().getPosition());
        int shown = p + 2000;
        assertEquals("[n2]0分零" + shown / 1000 + (shown % 1000 < 450 ? "秒" : ".5秒"), session.newSpeech().get(0));

        touchBar(0.75f); // the user puts the bar's thumb further on
        assertTrue(bar.getProgress() > 100000);
        assertEquals(bar.getProgress() + 4000, MusicManager.getInstance().getController().getPosition());
    }

    @Test
    public void savingTheSpanWritesANewFileInTheTrimFolder() throws IOException {
        edit();
        int start = bar.getProgress();
        markTwoSeconds();
        session.tapRow(3);
        assertTrue(Host.said("请输入需要保存的文件名"));
        saveAs("片段");
        Host.idleUntil(() -> Host.said("保存失败")); // nothing to extract from a file without audio
        assertFalse(trimmed("片段.mp3").exists());

        writeWav();
        longPress();
        session.tapRow(3);
        saveAs("片段");
        Host.idleUntil(() -> Host.said(SAVED));
        session.settle();
        // the marked span and the second after it that the copy keeps
        assertEquals(samples(start, start + 3000), trimmed("片段.mp3").length());
        Intent scan = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(trimmed("片段.mp3")), scan.getData());

        longPress(); // the same name again: it is taken in the trim folder
        session.tapRow(3);
        saveAs("片段");
        assertTrue(Host.said("此文件名已经存在，请重新输入"));
    }

    @Test
    public void exportingWritesTheEditedTrack() throws IOException {
        writeWav();
        edit();
        session.fling("right");
        assertEquals(Arrays.asList("没有需要保存的操作！"), session.newSpeech());
        int p = bar.getProgress();
        forward();
        forward();
        markTwoSeconds(); // p+4000 .. p+6000, deleted before the earlier span
        session.tapRow(2);
        session.key(KeyEvent.KEYCODE_STAR);
        longPress();
        session.key(KeyEvent.KEYCODE_STAR);
        longPress(); // p .. p+2000
        session.tapRow(2);
        session.key(KeyEvent.KEYCODE_POUND);
        session.key(KeyEvent.KEYCODE_POUND);
        assertTrue(Host.said("请输入需要保存的文件名"));
        saveAs("全曲");
        Host.idleUntil(() -> Host.said(SAVED));
        assertEquals(160000 - cut(p, p + 2000) - cut(p + 4000, p + 6000), new File(Environment.getExternalStorageDirectory(), "全曲.mp3").length());
    }

    @Test
    public void theEndOfTheTrimmedBarPausesAndSpeaksTimeToTheHalfSecond() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725600, 0));
        ui = session.launch(MusicPlayUI.class, new Intent()
                .putExtra("MusicPathName", song.getAbsolutePath()).putExtra("audio_edit", true));
        wait(1000);
        assertEquals("1:02:05", ((TextView) ui.findViewById(R.id.duration)).getText().toString());
        session.newSpeech();
        session.swipe(1000, 0, 1000); // a long drag to the right
        wait(300);
        assertFalse(playing());
        assertEquals(Arrays.asList("播放完毕，虫听请点击屏幕继续", "[n2]1小时零2分零5.5秒"), session.newSpeech());
    }
}
