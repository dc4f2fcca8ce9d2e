/*
 * Exercises the QQ, 网易云, Baidu, 原创 and all-network search screens against the local stub server
 * under Robolectric. Each test drives a Session through 1-based row taps, typed keywords and
 * flings, then checks the rows, the spoken text through Host.said and the stub requests through
 * Host.served. setUp resets the host, starts the server, clears its log and empties the shared
 * MusicManager queue, so queue sizes and served checks reflect only the current test.
 */
package com.elvator.music.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.MusicPlayUI;
import com.elvator.music.baidu.BaiduMainActivity;
import com.elvator.music.yc.YcMainActivity;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

@RunWith(RobolectricTestRunner.class)
public class QqTest {
    private final Session session = new Session();

    @Before
    public void setUp() {
        Host.setUp();
        Host.startServer();
        LocalServer.clearLog();
        MusicManager.getInstance().getQueue().clear();
    }

    /**
     * Blocks until the current screen lists the row, which marks the end of an asynchronous load.
     */
    private void waitForRow(String row) {
        session.until(() -> session.rows().contains(row));
    }

    /**
     * Types into the focused search field and submits with Enter.
     */
    private void search(String keyword) {
        session.type(keyword);
        session.key(KeyEvent.KEYCODE_ENTER);
    }

    @Test
    public void qqRankingPagesPlaysAndOpensPlayerAndPlayMenu() {
        session.launch(QQMainActivity.class, new Intent());
        assertEquals(Arrays.asList("排行榜", "歌曲搜索"), session.rows());
        assertTrue(Host.said("QQ音乐主界面"));
        session.tapRow(1);
        waitForRow("QQ热歌榜");
        assertEquals(Arrays.asList("QQ热歌榜", "QQ新歌榜", "QQ歌手榜"), session.rows());
        assertTrue(Host.said("QQ音乐排行榜界面"));
        // Row 1 opens QQ热歌榜, which shows five songs and a 加载更多 row.
        session.tapRow(1);
        waitForRow("加载更多");
        assertEquals(Arrays.asList("星河", "晨光", "雨季来临", "白鹭", "海边的风", "加载更多"), session.rows());

        session.tapRow(2); // the play URL is fetched, and the service pages on: the queue grows
        // Seven queued songs is more than the five listed, so the queue also holds a second page,
        // fetched with page=2.
        session.until(() -> MusicManager.getInstance().getQueue().size() == 7);
        assertTrue(Host.served("queryMusicPlayUrl.do", "id=1001"));
        assertTrue(Host.served("music-service.example:8080/live/music/queryMusicByRank.do", "page=2"));

        // Row 6 is 加载更多; the list then grows to seven rows and shows 夜航.
        session.tapRow(6);
        waitForRow("夜航");
        assertEquals(7, session.rows().size());
        session.tapRow(2);
        session.until(() -> session.top() instanceof MusicPlayUI);
        session.back();
        // Selecting row 3 and flinging right opens the play menu for the selected song.
        session.selectRow(3);
        session.fling("right");
        session.until(() -> session.top() instanceof MusicPlayMenu);
        // This menu entry leads to MainAllSearchActivity listing 陈雨桐's songs.
        session.tapRow(session.rows().indexOf("察看该歌手的所有歌曲") + 1);
        session.until(() -> session.top() instanceof MainAllSearchActivity && session.rows().contains("窗外"));
        assertTrue(Host.said("已进入陈雨桐歌曲列表"));
    }

    @Test
    public void aRightFlingOnAChartThatFailedToLoadDoesNothing() {
        session.launch(QQMainActivity.class, new Intent());
        session.tapRow(1);
        waitForRow("QQ热歌榜");
        LocalServer.stop(); // the network is gone: the chart stays empty
        session.tapRow(1);
        assertTrue(session.rows().isEmpty());
        // A right fling with no row to act on must leave QQMainActivity on top and open no menu.
        session.fling("right");
        assertTrue(session.top() instanceof QQMainActivity);
    }

    @Test
    public void qqSearchOpensAnArtistsSongsOrSaysNothingWasFound() {
        session.launch(QQMainActivity.class, new Intent());
        session.tapRow(2);
        assertTrue(Host.said("请输入歌曲或歌手关键字"));
        search("林小舟");
        waitForRow("远行");
        // The first result row is the artist, followed by that artist's songs.
        assertEquals(Arrays.asList("林小舟", "晨光", "海边的风", "远行"), session.rows());
        assertTrue(Host.served("queryMusicByKeyword.do", "keyword=林小舟", "layer=1", "methodType=QQMusicSearch"));
        // Tapping the artist row queries the rank endpoint with an artist id and lists three
        // songs.
        session.tapRow(1);
        session.until(() -> session.rows().size() == 3);
        assertTrue(Host.served("queryMusicByRank.do", "id=artist:201"));
        // Two backs return to the main QQ screen, so row 2 reopens the search.
        session.back();
        session.back();
        session.tapRow(2);
        search("没有这首歌");
        // A keyword the stub does not match must produce the spoken no-result message.
        session.until(() -> Host.said("没有搜索到结果！"));
    }

    @Test
    public void wangyiyunAndBaiduOpenOnTheirRankings() {
        session.launch(WangyiyunMusicActivity.class, new Intent());
        waitForRow("云音乐飙升榜");
        assertTrue(Host.said("网易云音乐排行榜界面"));
        // Row 2 of the 网易云 ranking opens a chart that contains 灯火.
        session.tapRow(2);
        waitForRow("灯火");
        session.launch(BaiduMainActivity.class, new Intent());
        waitForRow("千千热歌榜");
        assertTrue(Host.served("queryMusicMainCategory.do", "methodType=BaiduMusicEnum"));
    }

    @Test
    public void ycTypesPlaylistTypesAndSearches() {
        session.launch(YcMainActivity.class, new Intent());
        assertEquals(Arrays.asList("原创歌曲", "翻唱歌曲", "伴奏", "榜单", "歌单", "歌曲搜索", "伴奏搜索"), session.rows());
        // Row 3 is 伴奏, loaded with finalType=bz.
        session.tapRow(3);
        waitForRow("伴奏精选");
        assertTrue(Host.served("queryMusicMainCategory.do", "finalType=bz"));
        session.back();
        // Row 5 (歌单) opens the playlist types; its row 1 lists playlists fetched by parent id 670.
        session.tapRow(5);
        session.tapRow(1);
        waitForRow("民谣歌单");
        assertEquals(Arrays.asList("流行歌单", "民谣歌单"), session.rows());
        assertTrue(Host.served("queryMusicMainCategoryByPreId.do", "preId=670"));
        session.back();
        session.back();
        // Song search and accompaniment search use the same keyword endpoint with different
        // methodType values.
        session.tapRow(6);
        search("星河");
        waitForRow("夜航");
        assertTrue(Host.served("queryMusicByKeyword.do", "methodType=YCSingMusicSearch"));
        session.back();
        session.tapRow(7);
        search("白鹭");
        waitForRow("回家的路");
        assertTrue(Host.served("queryMusicByKeyword.do", "keyword=白鹭", "methodType=YCSingBanzouSearch"));
    }

    @Test
    public void allNetworkSearchMenuAndTheSingersSongsFromThePlayMenu() {
        session.launch(MainAllSearchActivity.class, new Intent());
        assertEquals(Arrays.asList("QQ音乐", "百度音乐", "原创音乐"), session.rows());
        // Row 2 is 百度音乐, which searches with the Baidu method type.
        session.tapRow(2);
        search("陈雨桐");
        waitForRow("窗外");
        assertTrue(Host.served("queryMusicByKeyword.do", "methodType=BaiduMusicSearch"));

        // Launched as a search result, the screen takes the singer from a keyword carrying the
        // 音乐人： prefix and lists 白鹭's songs directly.
        session.launch(MainAllSearchActivity.class, new Intent().putExtra("isSearchResult", true)
                .putExtra("keyword", "音乐人：白鹭"));
        assertTrue(Host.said("已进入白鹭歌曲列表"));
        waitForRow("灯火");
    }
}
