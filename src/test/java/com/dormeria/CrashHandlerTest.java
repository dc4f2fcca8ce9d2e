/*
 * Checks that stacktrace files in the app's files directory are uploaded to the local server when
 * the player service starts, and are deleted afterwards, while other files stay. setUp resets the
 * host, starts the server, clears its log and nulls CrashHandler's static report list, so each
 * test scans the directory afresh.
 */
package com.dormeria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.elvator.music.MusicPlayService;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.startServer();
        LocalServer.clearLog();
        // The report list is kept for the process; a fresh process starts without it.
        java.lang.reflect.Field cached = CrashHandler.class.getDeclaredField("reportFiles");
        cached.setAccessible(true);
        // The field is static, so the object passed is null.
        cached.set(null, null);
    }

    private static File report(String name, String text) throws IOException {
        File file = new File(Host.app().getFilesDir(), name);
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    private static List<String> uploads() {
        List<String> lines = new ArrayList<String>();
        for (String line : LocalServer.log()) {
            // Counts only requests to the crash endpoint and filters out other traffic the service
            // makes.
            if (line.contains("stats.example/api/crash.do")) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void playerStartUploadsEachReportAndRemovesIt() throws Exception {
        // The package version comes from the file name before the dash. The first two lines of the
        // text give the Android version and the phone model, as the package_version,
        // android_version and phone_model assertions below show.
        File first = report("1.0-100.stacktrace", "9\nPixel\njava.lang.NullPointerException\n\tat a.B.c(B.java:1)\n");
        File second = report("2.1-200.stacktrace", "10\nTab\njava.lang.IllegalStateException\n");
        File other = report("notes.txt", "kept");
        Robolectric.buildService(MusicPlayService.class).create();
        // Uploads run asynchronously, so the test idles until both are logged and both files are
        // gone.
        Host.idleUntil(() -> uploads().size() == 2 && !first.exists() && !second.exists());
        String all = String.join("\n", uploads());
        assertTrue(all.contains("package_version=1.0, phone_model=Pixel, android_version=9"));
        assertTrue(all.contains("java.lang.NullPointerException"));
        assertTrue(all.contains("package_version=2.1, phone_model=Tab, android_version=10"));
        assertTrue(all.contains("package_name=com.elvator.music.tv"));
        // A file without the stacktrace suffix is left in place.
        assertTrue(other.exists());
        assertFalse(first.exists());
    }
}
