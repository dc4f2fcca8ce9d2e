/*
 * Walks the radio and music-source pages against the local stub server. The pages are reached
 * through DMLiveMainActivity directly, through XmlyMainActivity, and through KWMainActivity's
 * menu. Tests tap rows and use session.until to wait for the lists that the server's replies fill.
 * They then check what is shown or spoken and which requests the server logged, such as
 * queryPartList.do for a part id or querySourceList.do with paging and search parameters. Tests
 * that play something read the MusicManager queue, which setUp empties so that indexes start from
 * zero.
 */
package com.elvator.music.dmlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvator.common.ContentDetailView;
import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.kw.KWMainActivity;
import com.elvator.music.xmly.XmlyMainActivity;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private final Session session = new Session();

    @Before
    public void setUp() {
        Host.setUp();
        Host.startServer();
        LocalServer.clearLog();
        // MusicManager is a shared instance, so a queue left by an earlier test would shift the
        // indexes read by playedUrl.
        MusicManager.getInstance().getQueue().clear();
    }

    /**
     * Lists fill from server replies, so a tap is followed by a wait for a known row instead of an
     * immediate check.
     */
    private void tapAndWait(int row, String shown) {
        session.tapRow(row);
        session.until(() -> session.rows().contains(shown));
    }

    /**
     * Each call launches a fresh KWMainActivity, taps its menu row menuRow, and waits until
     * firstPart is listed.
     */
    private void station(int menuRow, String firstPart) {
        session.launch(KWMainActivity.class, new Intent());
        tapAndWait(menuRow, firstPart);
    }

    private String playedUrl(int index) {
        // The cast assumes every queued entry is a BaseItem. The URL can be null until the
        // live-URL step has filled it in.
        return ((BaseItem) MusicManager.getInstance().getQueue().get(index)).getDownloadUrl();
    }

    @Test
    public void broadcastDirectoryLoadsBothPartListsAndPlaysALiveStation() {
        session.launch(DMLiveMainActivity.class, new Intent());
        // Four rows appear only after both part lists have loaded; the requests for mid=88 and
        // mid=100 are checked below.
        session.until(() -> session.rows().size() == 4);
        assertEquals(Arrays.asList("新闻广播", "音乐广播", "交通广播", "电台搜索"), session.rows());
        assertTrue(Host.said("正在加载") && Host.said("广播大全界面"));
        assertTrue(Host.served("queryPartList.do", "mid=88}") && Host.served("queryPartList.do", "mid=100}"));
        // Row 3 is a part list. Its first station has no link in the list itself; the link comes
        // from /live/channel.json.
        tapAndWait(3, "城市交通广播"); // its link comes through the live-URL step
        session.tapRow(1);
        session.until(() -> Host.served("/live/channel.json"));
        // The queue gets its item before the link is known, so the wait is for both the size and a
        // non-null URL.
        session.until(() -> MusicManager.getInstance().getQueue().size() == 1 && playedUrl(0) != null);
        assertEquals("http://radio.example:8080/media/station/traffic1.mp3", playedUrl(0));
        assertTrue(Host.served("querySourceDetail.do", "id=station:traffic1"));
    }

    @Test
    public void xmlyEntryOpensItsStationPage() {
        session.launch(XmlyMainActivity.class, new Intent(Intent.ACTION_MAIN));
        session.until(() -> session.rows().contains("有声小说"));
        // Launching the Xmly entry with ACTION_MAIN leaves DMLiveMainActivity in front, and that
        // page asks for part mid=133.
        assertTrue(session.top() instanceof DMLiveMainActivity);
        assertTrue(Host.said("有声广场界面"));
        assertTrue(Host.served("queryPartList.do", "mid=133}"));
    }

    @Test
    public void anUnknownStationSpeaksTheServersAnswerAndCloses() {
        // An unknown id in the "station" extra makes the server answer with a message. The page
        // speaks it and closes, leaving no activity in front.
        session.launch(DMLiveMainActivity.class, new Intent().putExtra("station", "{\"id\":999,\"title\":\"未知\"}"));
        session.until(() -> Host.said("没有该分类"));
        session.until(() -> session.top() == null);
    }

    @Test
    public void nestedPartsAndTheLyricSearchShownAsText() {
        station(2, "酷狗新歌榜");
        // The top list leaves out the lyric search, but row 3 leads to it as the first of its two
        // rows.
        assertEquals(Arrays.asList("酷狗新歌榜", "酷狗歌单", "更多"), session.rows()); // the lyric search row is left out
        session.tapRow(3);
        assertEquals(Arrays.asList("搜索歌词", "搜索酷狗歌曲"), session.rows());
        session.tapRow(1);
        session.type("晨光");
        session.key(KeyEvent.KEYCODE_ENTER);
        session.until(() -> session.rows().contains("晨光 歌词"));
        session.tapRow(1);
        session.until(() -> session.top() instanceof ContentDetailView);
        // Opening a lyric result shows ContentDetailView, whose "ContentDetail" extra begins with
        // the title and the artist.
        assertTrue(session.top().getIntent().getStringExtra("ContentDetail").startsWith("晨光 - 林小舟"));
    }

    @Test
    public void searchPartAndNestedPartByItsSubItem() {
        station(1, "酷我热歌榜");
        session.tapRow(3);
        session.type("林小舟");
        session.key(KeyEvent.KEYCODE_ENTER);
        session.until(() -> session.rows().contains("远行"));
        // The search request carries the keyword, layer=1 and the method name.
        assertTrue(Host.served("querySourceList.do", "keyword", "林小舟", "layer=1", "method=KuGouMusicSearch"));
        session.back();
        // Back on the part page, row 2 is a nested part. Opening it asks for its own part list,
        // mid=11710.
        tapAndWait(2, "星河乐队");
        assertTrue(Host.served("queryPartList.do", "mid=11710}"));
    }

    @Test
    public void sourceListPagesAndOpensNestedGroups() {
        station(1, "酷我热歌榜");
        // The first page shows 6 rows, the last being the load-more row. Tapping it loads one more
        // song, giving 7 rows, with the new entries after the first page.
        tapAndWait(1, "加载更多");
        assertEquals(6, session.rows().size());
        session.tapRow(6);
        session.until(() -> session.rows().size() == 7);
        assertEquals("海边的风", session.rows().get(4));
        session.back();
        // Three steps back close the pages opened so far before the second station is launched.
        session.back();
        session.back();
        station(2, "酷狗歌单");
        tapAndWait(2, "夜晚歌单");
        // Two nested levels down, the request asks for id=1102-2 at layer=1.
        tapAndWait(2, "夜航");
        assertTrue(Host.served("querySourceList.do", "id=1102-2", "layer=1"));
    }

    @Test
    public void playingASourceLetsTheServicePageOn() {
        station(1, "酷我热歌榜");
        tapAndWait(1, "加载更多");
        session.tapRow(2);
        // The queue reaches 7 only after the service itself fetches page=2, as the logged request
        // shows.
        session.until(() -> MusicManager.getInstance().getQueue().size() == 7);
        assertTrue(Host.served("music-service.example:8080/live/api/querySourceList.do", "page=2", "method=KuGouMusicBd"));
        session.selectRow(4);
        session.fling("right");
        session.until(() -> session.top() instanceof MusicPlayMenu);
        // The fourth row, selected by 1-based position, reaches the play menu as the 0-based
        // position 3.
        assertEquals(3, session.top().getIntent().getIntExtra("positiontoplay", -1));
    }
}
