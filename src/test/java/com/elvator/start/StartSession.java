package com.elvator.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.elvator.music.MusicList;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/**
 * The start: opens MusicList, the launcher screen, in Robolectric with the local server and the
 * stand-ins up, then reads one command a line from standard input and does what the user's
 * gesture or key does. Prints what is spoken and the rows of the list in front. Commands:
 * tap [N], long, up, down, left, right, move DX, back, key NAME (ENTER, DPAD_CENTER, STAR, 5 ...),
 * type TEXT, wait MS, rows, open ACTIVITY (an activity of the manifest, started with ACTION_MAIN),
 * files DIR (the files in a folder of the storage card), notification (a tap on the newest one).
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartSession.class).wasSuccessful() ? 0 : 1);
    }

    /** The server is up before the app starts (and asks for push messages). */
    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @Test
    public void run() throws Exception {
        Host.setUp();
        Host.song("晨曲.mp3", "林小舟");
        Host.song("远行.mp3", "陈雨桐");
        Host.song("海边的风.flac", "林小舟");
        // Ten seconds of tone that the clip editor can cut; the player gets its real duration.
        File tone = Host.song("钢琴练习.wav", "陈雨桐", LocalServer.sineWav(8000, 440, 10));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(tone.getAbsolutePath())) ? 10000 : 180000, 0));
        Session.installSpeechApp();
        Session session = new Session();
        session.launch(MusicList.class, new Intent(Intent.ACTION_MAIN));
        report(session);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && session.top() != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                case "tap":
                    if (arg.isEmpty()) {
                        session.press(50);
                    } else {
                        session.tapRow(Integer.parseInt(arg));
                    }
                    break;
                case "long": session.press(1000); break;
                case "up": case "down": case "left": case "right": session.fling(words[0]); break;
                case "move": session.swipe(Float.parseFloat(arg), 0, 1000); break;
                case "back": session.back(); break;
                case "key": session.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase())); break;
                case "type": session.type(arg); break;
                case "wait":
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                    session.settle();
                    break;
                case "open": session.launch(activity(arg), new Intent(Intent.ACTION_MAIN)); break;
                case "rows": break;
                case "notification": { // a tap on the newest notification that opens something
                    Notification tapped = null;
                    for (Notification shown : Shadows.shadowOf((NotificationManager) Host.app()
                            .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                        tapped = shown.contentIntent != null ? shown : tapped;
                    }
                    tapped.contentIntent.send();
                    session.settle();
                    break;
                }
                case "files": files(new File(Environment.getExternalStorageDirectory(), arg)); break;
                default: System.out.println("? unknown command");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            report(session);
        }
    }

    /** The manifest's activity of that simple name. */
    private static Class<? extends Activity> activity(String name) throws Exception {
        for (ActivityInfo info : Host.app().getPackageManager().getPackageInfo(Host.app().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + name)) {
                return Class.forName(info.name).asSubclass(Activity.class);
            }
        }
        throw new IllegalArgumentException("no activity " + name);
    }

    /** The files in a folder of the storage card, with their lengths. */
    private static void files(File dir) {
        File[] files = dir.isDirectory() ? dir.listFiles() : new File[0];
        Arrays.sort(files);
        for (File file : files) {
            System.out.println("  " + file.getName() + (file.isDirectory() ? "/" : " " + file.length() + " B"));
        }
    }

    private static void report(Session session) {
        for (String text : session.newSpeech()) {
            System.out.println("说: " + text);
        }
        if (session.top() == null) {
            System.out.println("[app closed]");
            return;
        }
        System.out.println("[" + session.top().getClass().getSimpleName() + "]");
        int n = 1;
        for (String row : session.rows()) {
            System.out.println("  " + n++ + ". " + row);
        }
    }
}
