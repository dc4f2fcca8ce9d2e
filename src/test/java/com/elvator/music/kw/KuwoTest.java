/*
 * Drives the Kuwo music screens, the voice-search path of MusicPlayService and the Kuwo request
 * classes against a local stub server under Robolectric. Screen tests go through a Session that
 * launches activities, taps 1-based rows and waits until a condition holds, while Host checks what
 * was spoken and which URLs the stub served. Voice searches fill the shared MusicManager queue,
 * and each search clears it first so that size checks count only its own songs. Request tests
 * either run a request through KwSession.startFetch and wait on a main-looper Handler, or feed
 * parseResponse a reply built by framed.
 */
package com.elvator.music.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvator.common.ContentDetailView;
import com.elvator.common.DataItem;
import com.elvator.music.DownloadProvider;
import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.MusicPlayService;
import com.elvator.music.dmlive.DMLiveMainActivity;
import com.elvator.music.entity.AlbumItem;
import com.elvator.music.qq.QQMainActivity;
import com.elvator.music.qq.WangyiyunMusicActivity;
import com.elvator.music.yc.YcMainActivity;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

@RunWith(RobolectricTestRunner.class)
public class KuwoTest {
    /**
     * One session per test instance; it tracks the screen on top and the rows that screen shows.
     */
    private final Session session = new Session();

    @Before
    public void setUp() {
        Host.setUp();
        Host.startServer();
        // Clearing the log means Host.served matches only requests that this test caused.
        LocalServer.clearLog();
    }

    /**
     * Opens a source from the music centre menu, where row is 1-based, so 2 is the second entry.
     * It waits until an instance of screen is on top and shows firstRow, then goes back and waits
     * for KWMainActivity again, so the next call starts from the same menu.
     */
    private void openSource(int row, Class<?> screen, String firstRow) {
        session.tapRow(row);
        session.until(() -> screen.isInstance(session.top()) && session.rows().contains(firstRow));
        session.back();
        session.until(() -> session.top() instanceof KWMainActivity);
    }

    @Test
    public void netMusicMenuOpensEachSource() {
        session.launch(KWMainActivity.class, new Intent());
        // Launched with a plain Intent, the menu holds six sources and speaks 网络曲库; the launcher
        // start below shows five instead.
        assertEquals(Arrays.asList("酷我音乐", "酷狗音乐", "QQ音乐", "原创音乐", "网易云音乐", "喜马拉雅"), session.rows());
        assertTrue(Host.said("网络曲库"));
        openSource(2, DMLiveMainActivity.class, "酷狗新歌榜");
        openSource(3, QQMainActivity.class, "排行榜");
        openSource(4, YcMainActivity.class, "原创歌曲");
        openSource(5, WangyiyunMusicActivity.class, "云音乐飙升榜");
        // Row 6 opens the same DMLiveMainActivity class as row 2, and only its first row tells the
        // two apart.
        openSource(6, DMLiveMainActivity.class, "有声小说");
        // The 酷狗 and 喜马拉雅 screens load their lists from queryPartList.do, each with its own mid.
        assertTrue(Host.served("queryPartList.do", "mid=11}"));
        assertTrue(Host.served("queryPartList.do", "mid=133}"));
    }

    @Test
    public void launcherStartShowsFiveSources() {
        // Asks the package manager for this app's launcher activities, so the list checked is what
        // the manifest exposes.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        List<String> entries = new ArrayList<String>();
        Intent entry = null;
        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(info.activityInfo.name + " " + info.loadLabel(Host.app().getPackageManager()));
            // Keeps an explicit copy of the launcher intent aimed at KWMainActivity, so the launch
            // below carries the launcher action and category.
            if (info.activityInfo.name.equals(KWMainActivity.class.getName())) {
                entry = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // Exactly three launcher entries are expected, in this order, each given as class name and
        // label.
        assertEquals(Arrays.asList("com.elvator.music.MusicList 音乐", "com.elvator.music.kw.KWMainActivity 音乐中心",
                "com.elvator.music.xmly.XmlyMainActivity 有声广场"), entries);
        session.launch(KWMainActivity.class, entry);
        // Started from the launcher, the menu drops 喜马拉雅 and speaks 音乐中心界面 instead.
        assertEquals(Arrays.asList("酷我音乐", "酷狗音乐", "QQ音乐", "原创音乐", "网易云音乐"), session.rows());
        assertTrue(Host.said("音乐中心界面"));
        session.tapRow(1);
        session.until(() -> session.rows().contains("酷我热歌榜"));
        assertTrue(Host.said("酷我音乐界面"));
        assertTrue(Host.served("queryPartList.do", "mid=117}"));
    }

    /**
     * Copies the shared queue, so assertions read a snapshot while the service may still be
     * filling it.
     */
    private List<Object> queue() {
        return new ArrayList<Object>(MusicManager.getInstance().getQueue());
    }

    /**
     * Every queued item must be a KWSongItem; any other type fails the cast.
     */
    private static List<String> names(List<Object> songs) {
        List<String> names = new ArrayList<String>();
        for (Object song : songs) {
            names.add(((KWSongItem) song).getName());
        }
        return names;
    }

    private void voiceSearch(Intent intent) {
        // Clearing first keeps songs from an earlier search out of the size checks that follow.
        MusicManager.getInstance().getQueue().clear();
        // The search reaches MusicPlayService as a started service with this action, as a voice
        // command would.
        Host.app().startService(intent.setAction("com.elvator.dmvoice.searchmusic")
                .setClass(Host.app(), MusicPlayService.class));
        // settle lets the started service and pending main-thread work run before the test polls.
        session.settle();
    }

    @Test
    public void moodSearchPlaysAKwListAndTheServiceRefillsTheQueue() {
        // 温暖 is a list of lists: the service opens the sub list, plays it and fetches its next page.
        voiceSearch(new Intent().putExtra("searchType", 1).putExtra("content", "温暖"));
        // Six songs arrive, fetched over two pages of sub list 501.
        session.until(() -> queue().size() == 6);
        assertEquals(Arrays.asList("晨光", "海边的风", "雨季来临", "星河", "白鹭", "回家的路"), names(queue()));
        // The mood resolves to list 141 with digest 5, whose entry 501 is then fetched at start=0
        // and again at start=5 for the following page.
        assertTrue(Host.served("/mobi.s", "type=sub_list", "digest=5", "id=141"));
        assertTrue(Host.served("/mobi.s", "type=sub_list", "id=501", "start=0"));
        assertTrue(Host.served("/mobi.s", "type=sub_list", "id=501", "start=5"));
        // A convert_url request shows the service moved on to playing a song.
        session.until(() -> Host.served("/mobi.s", "type=convert_url"));
    }

    @Test
    public void voiceSearchWithoutALocalSongPlaysKwSearchResults() {
        // searchType 0 with a singer extra takes the search path; the stub's result for 林小舟 holds
        // three songs.
        voiceSearch(new Intent().putExtra("searchType", 0).putExtra("singer", "林小舟"));
        session.until(() -> queue().size() == 3);
        assertEquals(Arrays.asList("晨光", "海边的风", "远行"), names(queue()));
        assertTrue(Host.served("/mobi.s", "type=search", "word=林小舟"));
        session.until(() -> Host.served("/mobi.s", "type=convert_url", "rid=1001"));
    }

    /**
     * Fills the queue through a mood search, waits until its first item is a KWSongItem, then
     * opens the play menu for the given queue position.
     */
    private void openPlayMenuAt(String mood, int position) {
        voiceSearch(new Intent().putExtra("searchType", 1).putExtra("content", mood));
        session.until(() -> !queue().isEmpty() && queue().get(0) instanceof KWSongItem);
        session.launch(MusicPlayMenu.class, new Intent().putExtra("positiontoplay", position));
    }

    @Test
    public void playMenuShowsTheLyricOfAKwSongOrSaysThereIsNone() {
        openPlayMenuAt("寂寞", 0); // 灯火 has no lyric, 窗外 has one
        // Menu rows are 1-based, hence indexOf plus one.
        session.tapRow(session.rows().indexOf("查看歌词") + 1);
        session.until(() -> Host.said("很抱歉，暂时找不到歌词"));
        // Relaunching the menu for position 1 switches to the song that does have a lyric.
        session.launch(MusicPlayMenu.class, new Intent().putExtra("positiontoplay", 1));
        session.tapRow(session.rows().indexOf("查看歌词") + 1);
        session.until(() -> session.top() instanceof ContentDetailView);
        // The lyric text opens with the title and the artist joined by " - ".
        assertTrue(session.top().getIntent().getStringExtra("ContentDetail").startsWith("窗外 - 陈雨桐"));
        assertTrue(Host.served("/mobi.s", "type=lyric", "rid=1005"));
    }

    @Test
    public void playMenuDownloadsAKwSongInTheChosenQuality() {
        // From the 伤感 mood list, position 2 is 雨季来临, which is offered in two qualities.
        openPlayMenuAt("伤感", 2); // 雨季来临: high and fluent quality
        session.tapRow(session.rows().indexOf("下载这首歌曲") + 1);
        assertEquals(Arrays.asList("高品质", "流畅品质"), session.rows());
        // Row 2 picks 流畅品质, which the convert_url request below shows as aac at br=48.
        session.tapRow(2);
        session.until(() -> Host.said("歌曲已加入下载列表"));
        assertTrue(Host.served("type=convert_url", "rid=1004", "format=aac", "br=48"));
        // The download is queued in DownloadProvider, and exactly one row must carry the resolved
        // URL.
        Cursor rows = Host.app().getContentResolver().query(DownloadProvider.CONTENT_URI, null, "uri=?",
                new String[] { "http://mobi.zenrevik.cn/media/kw/1004_48.aac" }, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    /**
     * Runs one request through KwSession.startFetch and waits on the main looper. what starts at
     * -1 and the handler stores the message code; a one-element array is used because the
     * anonymous class can capture only effectively final locals. Code 1 is required before
     * getResult is read, so any other reply fails the test at that assertion.
     */
    private <T> T fetch(KwRequest<T> request) {
        final int[] what = { -1 };
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        };
        KwSession.startFetch(Host.app(), request, handler);
        // idleUntil runs the main looper until the handler has stored a code.
        Host.idleUntil(() -> what[0] >= 0);
        assertEquals(1, what[0]);
        return request.getResult();
    }

    @SuppressWarnings("unchecked")
    private static List<String> texts(Object items) {
        List<String> texts = new ArrayList<String>();
        for (Object item : (List<Object>) items) {
            texts.add(DataItem.textOf(item));
        }
        return texts;
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void kwListRequestsReadEveryKindOfList() {
        // Emptying the static uid first proves that the register request sets it.
        KwSession.uid = "";
        fetch(new KwRegisterRequest());
        assertFalse(KwSession.uid.isEmpty());
        List recommend = (List) fetch(new KwListRequest("recommend"));
        assertEquals(3, recommend.size());
        // The recommend request carries the uid just obtained.
        assertTrue(Host.served("type=recommend", "uid=" + KwSession.uid));
        List library = (List) fetch(new KwListRequest("musiclib"));
        // Walks the library tree: the first library item, its charts, chart 1 (歌手榜), that chart's
        // first child, artist 1's albums, then album 1's songs.
        BillboardItem chart = ((List<BillboardItem>) fetch(new KwListRequest((KwMusicItem) library.get(0)))).get(1);
        assertEquals("歌手榜", chart.getName());
        List artists = (List) fetch(new KwListRequest(chart.getChildren().get(0)));
        assertTrue(artists.get(0) instanceof ArtistItem);
        List albums = (List) fetch(new KwListRequest((ArtistItem) artists.get(1), "album_list"));
        assertEquals(2, albums.size());
        List songs = (List) fetch(new KwListRequest((AlbumItem) albums.get(1)));
        assertEquals("远行", ((KWSongItem) songs.get(0)).getName());
        // The stub has no lyric for 远行, so the lyric request yields null.
        assertEquals(null, fetch(new KwLyricRequest((KWSongItem) songs.get(0))));
    }

    /** A reply as the Kuwo server frames it: header, empty line, two little-endian lengths, zlib XML. */
    private static byte[] framed(String sectionType, int total, String tags) {
        // The XML is a single section with start 0 and count 5; total decides whether more pages
        // exist.
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><section type=\"" + sectionType
                + "\" start=\"0\" count=\"5\" total=\"" + total + "\">" + tags + "</section></root>")
                .getBytes(StandardCharsets.UTF_8);
        // Deflater's default output is a zlib stream, the format the reply body uses.
        Deflater deflater = new Deflater();
        deflater.setInput(xml);
        deflater.finish();
        // The buffer is the input size plus 64 bytes so that the small test XML compresses in one
        // deflate call; n is the compressed length.
        byte[] packed = new byte[xml.length + 64];
        int n = deflater.deflate(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("sig=1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        // Each length is written as four bytes, low byte first; for example, 300 becomes 0x2C,
        // 0x01, 0, 0.
        for (int v : new int[] { n, xml.length }) {
            out.writeBytes(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
        }
        // Only the first n bytes of the buffer belong to the compressed body.
        out.write(packed, 0, n);
        return out.toByteArray();
    }

    @Test
    public void listRepliesDropPromotionsAndPageOnFromTheCountHeld() throws Exception {
        KwListRequest library = new KwListRequest("musiclib");
        // Five list entries go in with total 9, and only 新歌 must come out, so the parser filters
        // the other four.
        library.parseResponse(framed("list", 9, "<list id=\"1\" name=\"专区\" digest=\"8\"/>"
                + "<list id=\"2\" name=\"MV精选\" digest=\"8\"/><list id=\"489919\" name=\"榜\" digest=\"8\"/>"
                + "<list id=\"3\" name=\"好歌\" digest=\"8_1\"/><list id=\"4\" name=\"新歌\" desc=\"本周\" digest=\"8\"/>"));
        assertEquals(Arrays.asList("新歌"), texts(library.getResult()));
        // Five entries held against a total of 9 leave more to fetch.
        assertTrue(library.hasMore());
        // updateStart returns the same request, moved on for the next page.
        assertSame(library, library.updateStart());

        KwListRequest songs = new KwListRequest("sub_list");
        // One song with mvflag 1 and three minfo levels, in a section whose total is 1.
        songs.parseResponse(framed("music", 1, "<music rid=\"7\" id=\"12345678901\" mvflag=\"1\" name=\"歌\" artist=\"人\" minfo=\"level:h,bitrate:128,"
                + "format:mp3,size:1Mb;level:p,bitrate:320,format:mp3,size:3Mb;level:s,bitrate:48,format:aac,size:0.5Mb\"/>"));
        KWSongItem song = (KWSongItem) ((List<?>) songs.getResult()).get(0);
        assertEquals(1, song.getMvflag());
        // Three minfo entries yield two quality choices.
        assertEquals(Arrays.asList("高品质", "流畅品质"), texts(song.getQualities()));
        // One song held out of a total of 1 means there is no next page.
        assertFalse(songs.hasMore());
    }

    @Test
    public void searchPagesAccumulateInTheSameRequest() throws Exception {
        KwSearchRequest search = new KwSearchRequest("歌");
        // The first page holds one song of a total of 2, so more remain.
        search.parseResponse(framed("music", 2, "<music rid=\"7\" name=\"一\" artist=\"人\"/>"));
        assertTrue(search.hasMore());
        // nextPage returns the same request, so the second parse adds to its song list rather than
        // replacing it.
        assertSame(search, search.nextPage());
        search.parseResponse(framed("music", 2, "<music rid=\"8\" name=\"二\" artist=\"人\"/>"));
        assertEquals(2, search.getSongList().size());
        // Two songs held of two in total end the paging.
        assertFalse(search.hasMore());
    }
}
