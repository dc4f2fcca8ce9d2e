/*
 * Robolectric tests that drive the music playback service through its methods, started intents,
 * broadcasts, sensor readings and alarms, then check what it plays, says, stores and reports. Most
 * tests fill MusicManager's queue, start the service, let the Session settle and read the service
 * back from it, so every check runs against the instance the last start reached. setUp resets
 * Host, clears the static settings, song list and volume, and installs a listener that records end
 * and progress events into heard. Tests with network songs, source lookups or downloads first
 * start the local stub server.
 */
package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import com.elvator.common.Preferences;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.kw.KWSongItem;
import com.elvator.music.tv.R;
import com.elvator.phoneapp.SpeakServiceStandIn;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.HostAudioTrack;
import com.elvator.testing.HostMediaPlayer;
import com.elvator.testing.Session;

/** The playback service, its players, decoders and receivers, driven by their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Reassigned after each start in play and send, so service always refers to the instance the
     * Session holds at that point.
     */
    private Session session;
    private MusicPlayService service;
    /**
     * Listener events in arrival order: "end", or title, duration and position joined by spaces,
     * such as "晨光.mp3 180000 5000" five seconds into a 180000 ms local track.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        clearSettings();
        // Set on the shared MusicManager in every setUp, so events reach this test's heard list.
        MusicManager.getInstance().setListener(new PlaybackListener() {
            public void onEnd() {
                heard.add("end");
            }

            public void onProgress(String title, int duration, int position) {
                heard.add(title + " " + duration + " " + position);
            }
        });
        session = new Session();
    }

    @After
    public void tearDown() {
        clearSettings();
    }

    /** The settings store, the song list and the volume are static: each test starts from none. */
    private static void clearSettings() {
        // The keys the tests set or the service writes; each is put to null so no value carries
        // into the next test.
        for (String key : new String[] { "music_play_mode", "Music_AutoSleep", "Music_PlaySpeed", "YYY_Open",
                "reportmusicnameinswicth", "LastSongPath", "PlaylistID", "LastPosition" }) {
            Preferences.getInstance().put(key, null);
        }
        MediaScanner.songs.clear();
        MusicPlayService.volume = 100;
    }

    /** The queue a screen fills, then the service started on one of its items. */
    private void play(int index, Object... items) {
        // Queue id 7 is what the service later saves as PlaylistID, as the first test checks.
        MusicManager.getInstance().setQueueWithId(Arrays.asList(items), 7);
        MusicPlayService.launch(Host.app(), index);
        session.settle();
        service = session.service(MusicPlayService.class);
    }

    private void send(Intent intent) {
        // setClass sends any action, or none, to the playback service; the service is read again
        // afterwards because the start may have created it.
        Host.app().startService(intent.setClass(Host.app(), MusicPlayService.class));
        session.settle();
        service = session.service(MusicPlayService.class);
    }

    private static void wait(int millis) {
        // Advances the main looper's clock by millis and runs what falls due, such as progress
        // callbacks, track ends and skips.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static LocalSongItem local(String name, String artist) throws Exception {
        File file = Host.song(name, artist);
        // Id 0 and the real file's path; the artist may be null.
        return new LocalSongItem(0, name, file.getPath(), artist);
    }

    private String playing() {
        return service.getCurrentSong().getTitle();
    }

    /**
     * Only the most recent spoken text counts, so an earlier announcement can't satisfy a later
     * check.
     */
    private static boolean spokenLast(String text) {
        List<String> spoken = Host.spoken();
        return !spoken.isEmpty() && spoken.get(spoken.size() - 1).equals(text);
    }

    @Test
    public void localFilePlaysResumesWhereItWasPausedAndSavesItsPath() throws Exception {
        LocalSongItem song = local("晨光.mp3", "林小舟");
        play(0, song);
        assertTrue(service.isPlaying());
        // Five seconds in, progress reports the 180000 ms length the host gives local files and
        // position 5000.
        wait(5000);
        assertTrue(heard.toString(), heard.contains("晨光.mp3 180000 5000"));
        assertEquals(song.path, Preferences.getInstance().getString("LastSongPath", null));
        assertEquals("7", Preferences.getInstance().getString("PlaylistID", null));

        service.togglePause();
        assertFalse(service.isPlaying());
        // Pausing stores the position per file path.
        assertEquals(5000, PlayPosStore.getInstance(Host.app()).getPos(song.path));

        play(0, song);
        assertTrue(service.isPlaying());
        // Resuming from the stored 5000 starts at 3000, two seconds back, and the stored entry is
        // reset to 0.
        assertEquals(3000, service.getPosition());
        assertEquals(0, PlayPosStore.getInstance(Host.app()).getPos(song.path));

        // LastPosition 30000 in the intent starts at 28000: the same two-second step back applies.
        send(new Intent().putExtra("positiontoplay", 0).putExtra("LastPosition", 30000));
        assertEquals(28000, service.getPosition());
    }

    @Test
    public void missingLocalFileIsToldOrSkipped() throws Exception {
        LocalSongItem gone = new LocalSongItem(0, "不在.mp3", "/sdcard/Music/不在.mp3", null);
        play(0, gone);
        // With one item and no file, the service speaks the error and stays paused.
        assertTrue(Host.said("文件不存在"));
        assertFalse(service.isPlaying());

        LocalSongItem there = local("窗外.mp3", "陈雨桐");
        // With a playable item first, skipping onto the missing file drops it from the queue and
        // playback wraps back to the one that remains.
        play(0, there, gone);
        service.playNext();
        assertEquals("窗外.mp3", playing());
        assertEquals(1, MusicManager.getInstance().getQueue().size());
    }

    @Test
    public void kwSongIsFetchedCachedAndDecodedToPcm() throws Exception {
        Host.startServer();
        LocalServer.clearLog();
        // The quality string's bitrate 320 appears in the requested file name; the 12 is the track
        // length in seconds.
        play(0, new KWSongItem(1001, 0, null, "晨光", "林小舟", "晨光", 12, "mp3", 0, "MUSIC_1001", "",
                "level:p,bitrate:320,format:mp3,size:0.47Mb"));
        // Waits until the audio track has been fed samples louder than silence, meaning the
        // download was decoded.
        Host.idleUntil(() -> HostAudioTrack.peak > 1000);
        assertTrue(LocalServer.log().toString(), LocalServer.log().toString().contains("/media/kw/1001_320.mp3 {} -> 200"));
        File cache = new File(Environment.getExternalStorageDirectory(), "examplesoft/music/cache/temp.mp3partial");
        // The cache holds decoded PCM: 44 header bytes plus 12 seconds of 22050 two-byte samples a
        // second, 44 + 529200 = 529244 bytes.
        assertEquals(44 + 12 * 22050 * 2, cache.length());
        assertTrue(service.isPlaying());
        wait(1000);
        // The last progress entry reports the 12-second length as 12000 ms.
        assertTrue(heard.toString(), heard.get(heard.size() - 1).startsWith("晨光 12000 "));
    }

    @Test
    public void titledUriAndSongItemsStream() {
        play(0, new TitledUri(Uri.parse("http://radio.example/media/station/news.mp3"), "新闻台"),
                new SongItem("海边的风", "林小舟", "http://media.example/media/song/1002.mp3"));
        assertTrue(service.isPlaying());
        // A TitledUri plays under its given title unchanged.
        assertEquals("新闻台", playing());

        service.playNext();
        // The stream is prepared asynchronously, so the looper runs until playback starts.
        Host.idleUntil(() -> service.isPlaying());
        // A SongItem's title is its name followed by the artist in parentheses, and the skip
        // announces that title after "下一曲：".
        assertEquals("海边的风(林小舟)", playing());
        assertTrue(Host.said("下一曲：海边的风(林小舟)"));
    }

    @Test
    public void toggleIntentsPauseAndResume() throws Exception {
        // A quickstart with nothing queued opens the song list screen; that service is destroyed
        // before the real check.
        ServiceController<MusicPlayService> idle = Robolectric.buildService(MusicPlayService.class,
                new Intent("com.elvator.music.quickstart")).create().startCommand(0, 1);
        assertEquals(MusicList.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        idle.destroy();
        play(0, local("星河.mp3", "星河乐队"));
        // switchplayerstate pauses a playing service and quickstart resumes it.
        send(new Intent("com.elvator.music.switchplayerstate"));
        assertFalse(service.isPlaying());
        send(new Intent("com.elvator.music.quickstart"));
        assertTrue(service.isPlaying());
        assertEquals(1, playingFlag());
    }

    private static int playingFlag() {
        // The default -1 tells a flag that was never written apart from 0.
        return android.provider.Settings.System.getInt(Host.app().getContentResolver(), "DMMusicPlaying", -1);
    }

    @Test
    public void nextAndPreviousFollowThePlayMode() throws Exception {
        LocalSongItem a = local("a.mp3", null), b = local("b.mp3", null), c = local("c.mp3", null);
        play(0, a, b, c);
        // Default play mode, loop all: from a, next is b; two previous steps go to a and then wrap
        // to c at index 2.
        service.playNext();
        assertEquals("b.mp3", playing());
        assertTrue(spokenLast("下一曲：b.mp3"));
        service.playPrevious();
        service.playPrevious();
        assertEquals("c.mp3", playing());
        assertTrue(spokenLast("上一曲：c.mp3"));
        assertEquals(2, MusicManager.getInstance().getCurrentIndex());
        // 181000 ms passes the 180000 ms track end; the automatic advance to a announces nothing,
        // so the last speech is still the manual one.
        wait(181000); // the end of the track: loop all goes on to the first
        assertEquals("a.mp3", playing());
        assertTrue(spokenLast("上一曲：c.mp3"));

        // Mode 3 replays the same track at its end, yet playNext still moves on.
        Preferences.getInstance().put("music_play_mode", 3);
        wait(181000); // single: the same again
        assertEquals("a.mp3", playing());
        assertTrue(service.isPlaying());
        service.playNext();
        assertEquals("b.mp3", playing());

        // In mode 2, thirty skips must reach every title at least once.
        Preferences.getInstance().put("music_play_mode", 2);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 30; i++) {
            service.playNext();
            titles.add(playing());
        }
        assertTrue(titles.toString(), titles.contains("a.mp3") && titles.contains("b.mp3") && titles.contains("c.mp3"));
    }

    @Test
    public void mediaButtonsToggleAndSwitch() throws Exception {
        play(0, local("a.mp3", null), local("b.mp3", null));
        // The headset hook toggles playback, here pausing it.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        Host.idle();
        assertFalse(service.isPlaying());
        // Media next switches track and plays the new one although playback was paused.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        Host.idle();
        assertEquals("b.mp3", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekVolumeAndSpeed() throws Exception {
        play(0, local("a.mp3", null));
        service.seekTo(60000);
        Host.idle();
        assertEquals(60000, service.getPosition());

        // Volume moves in steps of 10: down from 100 gives 90, up gives 100 again.
        assertEquals(90, service.volumeDown());
        assertEquals(100, service.volumeUp());
        service.setVolume(40);
        // setVolume also persists the value in the default shared preferences.
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("music_volume", 0));

        Preferences.getInstance().put("Music_PlaySpeed", 2);
        // Speed index 2 is read from the settings and handed to the player; the position stays at
        // 60000.
        service.reapplySpeed();
        Host.idle();
        assertEquals(PlaybackSpeed.values()[2].getRate(), HostMediaPlayer.speed, 0.001f);
        assertEquals(60000, service.getPosition());
    }

    @Test
    public void voiceFindsALocalSongBySingerAndTellsTheVoiceApp() throws Exception {
        Host.song("雨季来临.mp3", "陈雨桐");
        Host.song("回家的路.mp3", "白鹭");
        // searchType 0 with a singer picks the local file whose artist matches, out of the two
        // created.
        send(new Intent("com.elvator.dmvoice.searchmusic").putExtra("searchType", 0).putExtra("singer", "白鹭"));
        Host.idleUntil(() -> service.isPlaying());
        assertEquals("回家的路.mp3", playing());
        Intent told = null;
        // Keeps the last musicMessage broadcast, which carries the file name and the singer
        // searched for.
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("com.elvator.dmvoice.musicMessage".equals(sent.getAction())) {
                told = sent;
            }
        }
        assertEquals("回家的路.mp3", told.getStringExtra("musicName"));
        assertEquals("白鹭", told.getStringExtra("songName"));
    }

    @Test
    public void voiceNextAndJumps() throws Exception {
        play(0, local("a.mp3", null));
        // isNext 0 with a one-song queue has no next track and says so.
        send(new Intent("com.elvator.dmvoice.playnext").putExtra("isNext", 0));
        assertTrue(Host.said("没有下一首了！"));

        play(0, local("a.mp3", null), local("b.mp3", null));
        send(new Intent("com.elvator.dmvoice.playnext").putExtra("isNext", 1));
        assertEquals("b.mp3", playing());
        wait(20000);
        // speedType 1 jumps back 15 seconds: 20000 gives 5000, and from 5000 it stops at 0 rather
        // than going negative.
        send(new Intent("com.elvator.dmvoice.playspeed").putExtra("speedType", 1));
        assertEquals(5000, service.getPosition());
        send(new Intent("com.elvator.dmvoice.playspeed").putExtra("speedType", 1));
        assertEquals(0, service.getPosition());
        // speedType 0 jumps forward 15 seconds, from 0 to 15000.
        send(new Intent("com.elvator.dmvoice.playspeed").putExtra("speedType", 0));
        assertEquals(15000, service.getPosition());
    }

    @Test
    public void sleepTimerPausesPlayback() throws Exception {
        // Sleep option 1 schedules an alarm five minutes ahead, checked to within one second.
        Preferences.getInstance().put("Music_AutoSleep", 1);
        play(0, local("a.mp3", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(5 * 60000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);
        assertTrue(service.isPlaying());
        // Firing the alarm pauses playback.
        alarms.fireAlarm(alarm);
        Host.idle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void callPausesAndItsEndResumes() throws Exception {
        play(0, local("a.mp3", null));
        // A ringing phone pauses playback and the idle state afterwards resumes it.
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        Host.idle();
        assertFalse(service.isPlaying());
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Host.idle();
        assertTrue(service.isPlaying());

        // Ejecting the storage ends playback, which the listener records as "end".
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        Host.idle();
        assertTrue(heard.contains("end"));
    }

    @Test
    public void shakeSwitchesOnlyWhenTurnedOn() throws Exception {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        play(0, local("a.mp3", null), local("b.mp3", null));
        // Shaking is ignored while the shake setting is unset, so the first track stays.
        shake(sensors, accelerometer);
        assertEquals("a.mp3", playing());
        Preferences.getInstance().put("YYY_Open", true);
        shake(sensors, accelerometer);
        assertEquals("b.mp3", playing());
    }

    private static void shake(SensorManager sensors, Sensor accelerometer) throws InterruptedException {
        // Nine accelerometer readings, 80 ms of wall time apart, flipping between +30 and -30 on
        // all three axes.
        for (int i = 0; i < 9; i++) {
            Thread.sleep(80);
            float a = i % 2 == 0 ? 30f : -30f;
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] { a, a, a }).build());
        }
    }

    /**
     * Builds a playlist in the media store, plays it, then changes it under the running service.
     */
    @Test
    public void playlistChangesReachTheQueue() throws Exception {
        ContentResolver resolver = Host.app().getContentResolver();
        long a = audioId(Host.song("a.mp3", null)), b = audioId(Host.song("b.mp3", null));
        ContentValues name = new ContentValues();
        name.put(MediaStore.Audio.Playlists.NAME, "我的");
        long list = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", list);
        for (long id : new long[] { a, b }) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
            // Play order equals the audio id, so a, inserted first, comes before b.
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, id);
            resolver.insert(members, member);
        }
        MediaScanner.loadPlaylistSongs(Host.app(), list);
        MusicManager.getInstance().setQueueWithId(MediaScanner.songs, list);
        MusicPlayService.launch(Host.app(), 0);
        session.settle();
        service = session.service(MusicPlayService.class);
        assertEquals("a.mp3", playing());

        resolver.delete(members, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[] { String.valueOf(a) });
        // After a is removed, reloading the playlist shrinks the queue to one and moves playback
        // to b.
        service.reloadPlaylist(list);
        assertEquals(1, MusicManager.getInstance().getQueue().size());
        assertEquals("b.mp3", playing());
        // A different queue id leaves playback running; only the current queue's id stops it.
        service.stopIfCurrentQueue(list + 1);
        assertTrue(service.isPlaying());
        service.stopIfCurrentQueue(list);
        assertFalse(service.isPlaying());
    }

    private static long audioId(File file) {
        // Looks the file up by its stored path; the row is read without checking that one was
        // found.
        Cursor cursor = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
                new String[] { file.getPath() }, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    @Test
    public void songItemWithoutALinkAsksForItThenStreams() throws Exception {
        Host.startServer();
        // An online item without a link and with a music source type; the service asks the stub
        // server for it before playing.
        play(0, local("a.mp3", null), new SongItem("1003", "远行", "林小舟", null, 0, null, OLMusicType.QQMusicEnum));
        service.playNext();
        Host.idleUntil(() -> service.isPlaying() && playing().equals("远行(林小舟)"));
        // The download URL the stub returned is stored on the current song.
        assertEquals("http://music-service.example:8080/media/song/1003.mp3", service.getCurrentSong().getDownloadUrl());
        assertTrue(Host.said("下一曲：远行(林小舟)"));
    }

    @Test
    public void voiceSearchWithNoLocalMatchSearchesOnline() throws Exception {
        Host.startServer();
        // A song name with no local match falls back to an online search, so the item played is a
        // net song.
        send(new Intent("com.elvator.dmvoice.searchmusic").putExtra("searchType", 0).putExtra("songname", "星河"));
        Host.idleUntil(() -> service.getCurrentSong() != null);
        assertEquals("星河", playing());
        assertTrue(service.getCurrentSong().isNetSong());
    }

    @Test
    public void voicePlaysARandomLocalSongOrAMoodList() throws Exception {
        Host.song("白鹭.mp3", "白鹭");
        // searchType 2 plays a random local song; with one file it can only be that one.
        send(new Intent("com.elvator.dmvoice.searchmusic").putExtra("searchType", 2));
        assertTrue(service.isPlaying());
        assertEquals("白鹭.mp3", playing());

        Host.startServer();
        // searchType 1 with a mood fills the queue with online items, and the current title is the
        // name of the item at the current index.
        send(new Intent("com.elvator.dmvoice.searchmusic").putExtra("searchType", 1).putExtra("content", "伤感"));
        Host.idleUntil(() -> service.getCurrentSong() != null && service.getCurrentSong().isNetSong());
        Object item = MusicManager.getInstance().getQueue().get(MusicManager.getInstance().getCurrentIndex());
        assertEquals(((KWSongItem) item).getName(), playing());
    }

    @Test
    public void voiceSeekAndAnUnknownMoodWithNothingToPlayLeaveTheServiceUp() throws Exception {
        // A seek with nothing loaded and an unknown mood with no results leave no current song but
        // keep the service able to play.
        send(new Intent("com.elvator.dmvoice.playspeed").putExtra("speedType", 0));
        send(new Intent("com.elvator.dmvoice.searchmusic").putExtra("searchType", 1).putExtra("content", "无聊"));
        assertEquals(null, service.getCurrentSong());
        play(0, local("a.mp3", null));
        assertTrue(service.isPlaying());
    }

    @Test
    public void pairAndSourceItemsAreDownloadedDecodedAndFollowEachOther() throws Exception {
        Host.startServer();
        // An item with only an id, title and method; its detail comes from the stub's source
        // lookup.
        BaseItem source = new BaseItem();
        source.setId("song:1009");
        source.setTitle("回家的路");
        source.setMethod("XmlyMusicEnum");
        play(0, new StringPair("灯火", "http://media.example:8080/media/song/1010.mp3"), source);
        Host.idleUntil(() -> HostAudioTrack.peak > 1000);
        assertEquals("灯火", playing());

        // The pair plays first, then the source item follows automatically and its title is not
        // spoken.
        Host.idleUntil(() -> "回家的路".equals(playing()) && service.isPlaying());
        assertTrue(LocalServer.log().toString().contains("querySourceDetail.do"));
        assertFalse(Host.said("回家的路"));
    }

    @Test
    public void downloadWithNoDecoderIsDroppedAndPlayGoesOn() throws Exception {
        Host.startServer();
        // An ogg download has no decoder, so it is removed from the queue and the next item plays.
        play(0, new StringPair("怪", "http://media.example:8080/media/song/1007.ogg"), local("b.mp3", null));
        Host.idleUntil(() -> "b.mp3".equals(playing()));
        assertEquals(1, MusicManager.getInstance().getQueue().size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void speechGoesToTheSpeechAppOnceBound() throws Exception {
        Session.installSpeechApp();
        SpeakServiceStandIn.TEXTS.clear();
        play(0, local("a.mp3", null), local("b.mp3", null));
        service.playNext();
        Host.idleUntil(() -> SpeakServiceStandIn.TEXTS.contains("下一曲：b.mp3"));
    }

    @Test
    public void applicationStartsWithItsSoundsAndStorage() throws Exception {
        MusicApplication app = (MusicApplication) Host.app();
        assertEquals(app, MusicApplication.getInstance());
        assertEquals(Environment.getExternalStorageDirectory(), MediaScanner.storageDirs[0]);
        // The sound pool is a private static field, read by reflection with a null receiver.
        Field pool = MusicApplication.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        MusicApplication.playDownloadCompleteSound();
        MusicApplication.playNextNewsSound();
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.downloadcomplete));
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.next_news));
    }
}
