/*
 * Plays one net song through MusicPlayService against the local stub server and checks what the
 * player's cache does with it. Each test puts a single BaseItem in the MusicManager queue,
 * launches the service, takes its current MusicSource, and idles Host until the source finishes,
 * fails or reports. The cases are: a dropped stream resumed with a 206 range reply and copied to
 * the download folder when "savecachefile" is on; a full cache directory reported by speech; and a
 * 404 that leaves nothing finished, playing or saved.
 */
package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import com.elvator.common.Preferences;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.entity.SongItem;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/** MusicDownloadTask: the player's cache of a net song while it plays. */
@RunWith(RobolectricTestRunner.class)
public class StreamCacheTest {
    private static final String MEDIA = "http://media.example/media/";
    /**
     * A 44-byte WAV header plus 12 s of 16-bit mono at 22050 Hz: 44 + 22050 * 12 * 2 = 529244
     * bytes.
     */
    private static final long SONG_BYTES = 44 + 22050 * 12 * 2;
    private MusicPlayService service;

    @Before
    public void setUp() {
        Host.setUp();
        Host.startServer();
        LocalServer.clearLog();
        // Cleared so that no test keeps the file unless it sets the key itself.
        Preferences.getInstance().put("savecachefile", null);
    }

    /** A source-list item whose link is known, as the radio pages give them. */
    private static BaseItem item(String title, String url) {
        BaseItem item = new BaseItem();
        item.setTitle(title);
        // The item's only link comes from this single LiveUrlData; "UrlEnum" is passed as given.
        item.setDatas(new ArrayList<LiveUrlData>(Arrays.asList(new LiveUrlData(title, url, "UrlEnum", ""))));
        return item;
    }

    private MusicSource play(BaseItem song) {
        Session session = new Session();
        // The queue holds just this item, and launch is given position 0, so it is the song that
        // plays.
        MusicManager.getInstance().setQueueWithId(Arrays.asList((Object) song), 9);
        MusicPlayService.launch(Host.app(), 0);
        // Pending work runs first, so the service exists before it is looked up.
        session.settle();
        // Kept in a field so that a test can later ask whether the service is still playing.
        service = session.service(MusicPlayService.class);
        return service.getCurrentSong();
    }

    @Test
    public void aDroppedStreamResumesWithRangeAndIsKeptWhenAsked() {
        Preferences.getInstance().put("savecachefile", true);
        // Robolectric's StatFs shadow is given 100000 blocks with 50000 free, plenty for the song.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        MusicSource source = play(item("晨光", MEDIA + "cut/song/1001.wav"));
        Host.idleUntil(() -> source.isFinished());
        assertTrue(Host.served("/media/cut/song/1001.wav {} -> 206"));
        // After the resume, the partial file in the cache directory holds the whole song.
        assertEquals(SONG_BYTES, new File(MusicSource.getCacheDir(source), "temp.wavpartial").length());
        File kept = new File(Environment.getExternalStorageDirectory(), "examplesoft/music/download/晨光.wav");
        assertEquals(SONG_BYTES, kept.length());
    }

    @Test
    public void aFailureWithTheCardFullSaysSo() {
        // A throwaway MusicSource is built only to learn the cache directory path. That path then
        // gets just 4 free blocks, too few for the song.
        String tempDir = MusicSource.getCacheDir(new MusicSource(Host.app(), new SongItem("x", "y", MEDIA)));
        ShadowStatFs.registerStats(tempDir, 1000, 4, 4);
        MusicSource source = play(item("晨光", MEDIA + "cut/song/1001.wav"));
        Host.idleUntil(() -> Host.said("存储空间不足,请释放些空间后重新试听"));
        assertTrue(source.isStorageFull());
        assertFalse(source.isFinished());
    }

    @Test
    public void anHttpErrorEndsTheStreamUnfinished() {
        Preferences.getInstance().put("savecachefile", true);
        MusicSource source = play(item("无此歌", MEDIA + "song/9999.mp3"));
        Host.idleUntil(() -> Host.served("/media/song/9999.mp3 {} -> 404"));
        // Waits a further 1.5 s after the 404 is logged, so that any delayed handling has time to
        // show before the checks.
        long settled = System.currentTimeMillis() + 1500;
        Host.idleUntil(() -> System.currentTimeMillis() > settled);
        assertFalse(source.isFinished());
        assertFalse(service.isPlaying());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "examplesoft/music/download/无此歌.mp3").exists());
    }
}
