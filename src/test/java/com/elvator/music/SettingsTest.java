/*
 * Drives the music app's settings menu through a Robolectric Session, after MusicListTest's setup
 * has placed four songs in two folders and started the app. Each test opens the settings row and
 * taps through a submenu. It then checks three results: the value written to config.data, read
 * back as a Properties file; the confirmation spoken through Host; and the row description shown
 * in the settings list. The filter tests also go back to the song list, the search and the folder
 * list to see which songs are still counted. Rows are tapped by 1-based position, so every test
 * depends on the menu order.
 */
package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvator.common.DataItem;
import com.elvator.common.LevelListActivity;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/** The main menu's 音乐设置: each setting is saved in config.data, spoken and shown. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Created by MusicListTest.start in setUp, so each test begins on the app's main list with the
     * four songs already present.
     */
    private Session session;

    @Before
    public void setUp() throws Exception {
        // Only the setup this call performs is used; the MusicListTest instance itself is not
        // kept.
        new MusicListTest().setUp();
        // The sizes sit on both sides of the size filter: 4 KB, 800 KB and 1200 KB in Music, and
        // 2048 KB in Other. With both filters set, only huge.mp3 is over the threshold and also an
        // mp3.
        MusicListTest.song("Music", "small.mp3", 4096);
        MusicListTest.song("Music", "big.mp3", 800 * 1024);
        MusicListTest.song("Music", "big.wma", 1200 * 1024);
        MusicListTest.song("Other", "huge.mp3", 2 * 1024 * 1024);
        // Started only after the songs exist, so the lists built at start see all four.
        session = MusicListTest.start();
    }

    private void openSettings() {
        // Settings is the seventh row of the main list.
        session.tapRow(7);
    }

    /** What config.data holds for the key. */
    private static String saved(String key) throws Exception {
        Properties values = new Properties();
        // The file is opened again on every call, so it shows the value as it stands after the
        // latest tap.
        FileInputStream in = new FileInputStream(new File(Host.app().getFilesDir(), "config.data"));
        values.load(in);
        in.close();
        return values.getProperty(key);
    }

    /** The description of each row in front. */
    @SuppressWarnings("rawtypes")
    private List<String> descriptions() {
        List<String> texts = new ArrayList<String>();
        // The cast assumes the activity in front is a LevelListActivity; its mItemList holds the
        // rows whose descriptions are shown.
        for (Object row : ((LevelListActivity) session.top()).mItemList) {
            texts.add(DataItem.descriptionOf(row));
        }
        return texts;
    }

    private List<String> allSongs() {
        // Row 2 of the main list shows every song. Going back afterwards leaves the caller on the
        // main list again.
        session.tapRow(2);
        List<String> rows = session.rows();
        session.back();
        return rows;
    }

    @Test
    public void playModeIsSavedAndShown() throws Exception {
        openSettings();
        assertEquals("全部循环", descriptions().get(0));
        session.tapRow(1);
        assertEquals(Arrays.asList("全部循环", "随机播放", "单曲循环"), session.rows());
        // Options are saved by their 1-based position: row 3 gives "3" here, and row 2 gives "2"
        // below.
        session.tapRow(3);
        assertEquals("3", saved("music_play_mode"));
        assertEquals("单曲循环", descriptions().get(0));
        session.tapRow(1);
        session.tapRow(2);
        assertEquals("2", saved("music_play_mode"));
    }

    @Test
    public void sleepTimerIsSavedAndArmsTheAlarmWhilePlaying() throws Exception {
        // A song is started from the full list (row 2, then its first row) before settings open,
        // so the timer is set while something is playing.
        session.tapRow(2);
        session.tapRow(1);
        session.back();
        openSettings();
        session.tapRow(2);
        assertEquals(10, session.rows().size());
        // The second of the ten options is saved as "1" and shown as five minutes.
        session.tapRow(2);
        assertTrue(Host.said("定时睡眠设置成功"));
        assertEquals("1", saved("Music_AutoSleep"));
        assertEquals("5分钟", descriptions().get(1));
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Robolectric's alarm shadow gives the next alarm's trigger time. Measured from now, it
        // must fall in (4, 5] minutes, which leaves room for the time the test has already taken.
        long in = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(in > 4 * 60000 && in <= 5 * 60000);
    }

    @Test
    public void switchesAreFlippedSavedAndSpoken() throws Exception {
        openSettings();
        // Settings rows 3, 4, 6 and 7 are switches (description indexes 2, 3, 5 and 6). Row 5 is
        // the filter submenu used by the filter tests.
        assertEquals(Arrays.asList("关闭", "开启", "关闭", "关闭"), Arrays.asList(descriptions().get(2),
                descriptions().get(3), descriptions().get(5), descriptions().get(6)));
        // Called first so that the later newSpeech call lists only what the four taps spoke.
        session.newSpeech();
        session.tapRow(3);
        session.tapRow(4);
        session.tapRow(6);
        session.tapRow(7);
        assertEquals(Arrays.asList("已开启", "已关闭", "已开启", "已开启"), session.newSpeech());
        assertEquals(Arrays.asList("true", "false", "true", "true"), Arrays.asList(saved("YYY_Open"),
                saved("YYYvibrate_Open"), saved("savecachefile"), saved("reportmusicnameinswicth")));
        assertEquals(Arrays.asList("开启", "关闭", "开启", "开启"), Arrays.asList(descriptions().get(2),
                descriptions().get(3), descriptions().get(5), descriptions().get(6)));
        // A second tap flips the same switch back, and the saved value follows it.
        session.tapRow(3);
        assertEquals("false", saved("YYY_Open"));
    }

    @Test
    public void theFormatFilterShowsOnlyMp3Songs() throws Exception {
        // Before filtering, the names from both folders appear in one sorted list.
        assertEquals(Arrays.asList("big.mp3", "big.wma", "huge.mp3", "small.mp3"), allSongs());
        openSettings();
        // Row 5 opens the filters. Row 1 is the format filter, and its second option is saved as
        // "2".
        session.tapRow(5);
        session.tapRow(1);
        session.tapRow(2);
        assertTrue(Host.said("格式过滤设置成功"));
        assertEquals("2", saved("allsongfilter"));
        assertEquals("显示mp3", descriptions().get(0));
        // Two steps back reach the main list, which allSongs expects.
        session.back();
        session.back();
        assertEquals(Arrays.asList("big.mp3", "huge.mp3", "small.mp3"), allSongs());
        // In the folder list, Music counts only big.mp3 and small.mp3, because big.wma is filtered
        // out.
        session.tapRow(3);
        assertEquals(Arrays.asList("Music,共2首歌曲", "Other,共1首歌曲"), MusicListTest.spokenRows(session));
    }

    @Test
    public void theSizeFilterHidesSmallSongsFromSearchAndFolders() throws Exception {
        openSettings();
        session.tapRow(5);
        session.tapRow(2);
        // The third size option is saved as "3". Rows 1 and 2 then also set the format filter to
        // mp3.
        session.tapRow(3);
        assertTrue(Host.said("大小过滤设置成功"));
        assertEquals("3", saved("allsongfilterbysize"));
        session.tapRow(1);
        session.tapRow(2);
        session.back();
        session.back();
        // Row 1 of the main list is the search, run here for "mp3".
        session.tapRow(1);
        session.type("mp3");
        session.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("over 1M and mp3", Arrays.asList("huge.mp3"), session.rows());
        session.back();
        session.tapRow(3);
        // All of Music's mp3 files are under the size threshold, so only Other is listed.
        assertEquals(Arrays.asList("Other,共1首歌曲"), MusicListTest.spokenRows(session));
    }
}
