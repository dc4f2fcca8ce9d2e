package com.elvator.testing;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.elvator.common.Preferences;
import com.elvator.hoststub.MediaStoreStandIn;
import com.elvator.music.MusicManager;
import com.elvator.music.PlayPosStore;
import com.elvator.stubserver.LocalServer;

/** The host pieces that the app runs on here: storage, media store, players and the local server. */
public final class Host {
    private Host() {
    }

    /** The media store stand-in and media info for every player data source. */
    public static void setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowLog.clear();
        HostMediaPlayer.last = null;
        HostMediaPlayer.speed = 1f;
        HostAudioTrack.peak = 0;
        signApp();
        freshProcess();
    }

    /** A new process: the app's singletons as at its start. */
    private static void freshProcess() {
        try {
            for (Class<?> type : new Class<?>[] { MusicManager.class, PlayPosStore.class }) {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Preferences.init(new File(app().getFilesDir(), "config.data").getPath());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's signing certificate, from which its request signature is computed. */
    private static void signApp() {
        try (java.io.InputStream in = Host.class.getResourceAsStream("/app-cert.der")) {
            android.content.pm.PackageInfo info = shadowOf(app().getPackageManager())
                    .getInternalMutablePackageInfo(app().getPackageName());
            info.signatures = new android.content.pm.Signature[] { new android.content.pm.Signature(in.readAllBytes()) };
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the local replacement of the app's servers (once per JVM). */
    public static void startServer() {
        try {
            LocalServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Every text the app has spoken so far, in order. */
    public static List<String> spoken() {
        List<String> texts = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Speaker")) {
            if (item.type == android.util.Log.INFO) {
                texts.add(item.msg);
            }
        }
        return texts;
    }

    public static boolean said(String part) {
        for (String text : spoken()) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Runs what the main thread has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread's queue until the condition holds, for about ten seconds at most (counted
     * in real pauses: Robolectric's clock stands still while the looper idles).
     */
    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 500) {
                throw new AssertionError("timed out; spoken: " + spoken());
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether the local server answered a request whose log line holds every part. */
    public static boolean served(String... parts) {
        for (String line : LocalServer.log()) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** A small audio file on the storage card, put into the media store. */
    public static File song(String name, String artist) throws IOException {
        return song(name, artist, new byte[4096]);
    }

    /** An audio file of that content on the storage card, put into the media store. */
    public static File song(String name, String artist, byte[] content) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        MediaStoreStandIn.addSong(app().getContentResolver(), file, artist);
        return file;
    }

    /** Starts the activity that the app asked for last. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("not started: " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }
}
