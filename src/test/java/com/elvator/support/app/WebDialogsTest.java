/*
 * Each test launches a CommonListActivity through a Session with the local server up and its
 * request log cleared. It then drives one dialog and checks what was spoken, what the server
 * logged, and what the task callbacks wrote into the shared seen list. Network dialogs work off
 * the main thread, so the tests poll with Host.idleUntil for the spoken result instead of idling
 * once. Gesture dialogs are driven by Session flings and presses, or by flingAt, which feeds raw
 * touch events to the dialog in front.
 */
package com.elvator.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSON;
import com.elvator.music.post.MusicAsyncPostDialog;
import com.elvator.stubserver.LocalServer;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

/** The web dialogs against the local server, the back key on a running task, and the gesture dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogsTest {
    private final Session session = new Session();
    private Activity activity;
    /**
     * Callbacks append reply bodies, result fields, file lengths or markers here, and the tests
     * read it by index; JUnit makes a new instance for each test, so it starts empty.
     */
    private final List<String> seen = new ArrayList<String>();

    @Before
    public void setUp() {
        Host.setUp();
        Host.startServer();
        // Clearing the log means Host.served only matches requests made by the current test.
        LocalServer.clearLog();
        activity = session.launch(CommonListActivity.class, new Intent());
    }

    /**
     * The post task records each reply body and uses the body's code field as the task's result.
     */
    private AsyncPostDialog.IAsyncPostTask postTask() {
        return new AsyncPostDialog.IAsyncPostTask() {
            @Override
            public int handleResponse(String body) {
                seen.add(body);
                return JSON.parseObject(body).getIntValue("code");
            }

            @Override
            public boolean onSuccess() {
                return false;
            }

            @Override
            public boolean onFail() {
                return false;
            }
        };
    }

    @Test
    public void backCancelsARunningTask() {
        // Nothing ever counts this latch down, so the worker blocks in await until its thread is
        // interrupted.
        final CountDownLatch never = new CountDownLatch(1);
        AsyncTaskDialog.open(activity, null, "保存", new IAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    never.await();
                } catch (InterruptedException e) {
                    // This marker is added only on interrupt, which shows that back reached the
                    // worker thread.
                    seen.add("interrupted");
                }
                // The task still returns 200 after the interrupt, and the test asserts that
                // neither success nor failure is spoken, so a result that comes after cancel is
                // not reported.
                return 200;
            }

            @Override
            public void onCanceled() {
                seen.add("canceled");
            }

            @Override
            public boolean onFail(int result) {
                return false;
            }

            @Override
            public boolean onSuccess() {
                return false;
            }
        });
        assertTrue(Host.said("正在保存"));
        session.back();
        Host.idleUntil(() -> seen.contains("interrupted"));
        // One more idle after the interrupt runs main-thread work posted when the worker returns,
        // such as onCanceled, before the checks.
        Host.idle();
        assertTrue(seen.contains("canceled"));
        assertFalse(Host.said("保存成功") || Host.said("保存失败"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void postSendsTheFormAndHandsOnTheReply() {
        MusicAsyncPostDialog dialog = new MusicAsyncPostDialog(activity, "", "加载");
        dialog.setHeader("id", "42");
        dialog.setHeader("name", "晨光");
        dialog.request("http://stats.example/api/stat.do", postTask());
        Host.idleUntil(() -> Host.said("加载成功"));
        assertTrue(Host.served("POST stats.example/api/stat.do {id=42, name=晨光} -> 200"));
        assertTrue(seen.get(0).contains("\"code\":200"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void postWithoutNetworkSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both mobile and wifi info cleared, the dialog sees no connection and fails before
        // any request, so handleResponse never runs and seen stays empty.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        new MusicAsyncPostDialog(activity, "", "加载").request("http://nowhere.example/api/x.do", postTask());
        Host.idleUntil(() -> Host.said("加载失败 :当前没有可用的网络，请检查网络连接后再试"));
        assertTrue(seen.isEmpty());
    }

    @Test
    public void uploadSendsTheFileAsMultipart() throws Exception {
        // The test writes 3000 zero bytes, which the server echoes as name:length in its result
        // field.
        File file = new File(activity.getFilesDir(), "clip.wav");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[3000]);
        out.close();
        AsyncUploadDialog dialog = new AsyncUploadDialog(activity, null, "上传");
        dialog.setHeader("user", "u1");
        dialog.upload("http://stats.example/api/upload.do", file, new AsyncUploadDialog.IAsyncUploadTask() {
            @Override
            public int handleResponse(String body) {
                seen.add(JSON.parseObject(body).getString("result"));
                return 200;
            }

            @Override
            public boolean onSuccess(File f) {
                return false;
            }

            @Override
            public boolean onFail() {
                return false;
            }
        });
        Host.idleUntil(() -> Host.said("上传成功"));
        assertEquals("clip.wav:3000", seen.get(0));
        assertTrue(Host.served("upload.do {user=u1, file=clip.wav:3000} -> 200"));
        // After the upload finishes, the dialog's message is the label followed by a progress line
        // at 100%.
        assertEquals("上传\n进度:100%", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void downloadWritesTheReplyToTheFile() {
        // The file does not exist beforehand; the dialog creates it from the reply body.
        File file = new File(activity.getFilesDir(), "song.wav");
        final AsyncDownloadDialog dialog = new AsyncDownloadDialog(activity, null, "下载");
        dialog.download("http://media.example/media/song/1001.wav", file, new AsyncDownloadDialog.IAsyncDownloadTask() {
            @Override
            public int handleDownload(File f) {
                seen.add(String.valueOf(f.length()));
                return 200;
            }

            @Override
            public boolean onSuccess(File f) {
                return false;
            }

            @Override
            public boolean onFail() {
                return false;
            }
        });
        Host.idleUntil(() -> Host.said("下载成功"));
        // The expected length is 44 + 22050 * 12 * 2 = 529244 bytes, so the file is already
        // complete when handleDownload sees it.
        assertEquals(String.valueOf(44 + 22050 * 12 * 2), seen.get(0));
        assertEquals(44 + 22050 * 12 * 2, file.length());
    }

    @Test
    public void confirmDialogAnswersByFlings() {
        final List<Boolean> answers = new ArrayList<Boolean>();
        FullScreenDialog.onResultListener listener = new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                answers.add(confirmed);
            }
        };
        // A left fling answers false and a right fling true; each fling closes its dialog, so the
        // second open shows a new one and none remains at the end.
        ConfirmDialog.open(activity, "确定吗？", listener);
        assertTrue(Host.said("确定吗？"));
        session.fling("left");
        ConfirmDialog.open(activity, "确定吗？", listener);
        session.fling("right");
        assertEquals(2, answers.size());
        assertFalse(answers.get(0));
        assertTrue(answers.get(1));
        assertTrue(session.dialog() == null);
    }

    /** A vertical fling at x on the dialog in front. */
    private void flingAt(float x, float dy) {
        // Event times start at the current uptime and step by 16 ms per event.
        long t = android.os.SystemClock.uptimeMillis();
        float y = 300;
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // There are seven events: a down, five moves and an up. The offset dy*min(i,5)/5
            // reaches the full dy at i=5, and the up repeats that position; for dy=-150, y runs
            // 300, 270, 240, 210, 180, 150, 150.
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, action, x, y + dy * Math.min(i, 5) / 5, 0);
            session.dialog().dispatchTouchEvent(e);
            e.recycle();
        }
        // Settling after the events lets the dialog's reaction, including its speech, run before
        // the caller checks.
        session.settle();
    }

    @Test
    public void datePickerMovesEachColumnWithinItsBounds() {
        Calendar start = Calendar.getInstance();
        // Clearing first leaves the time fields at zero, so only the year, month and day set next
        // come from the test.
        start.clear();
        start.set(2050, Calendar.DECEMBER, 31);
        DatePickDialog dialog = new DatePickDialog(activity, "生日", start.getTime());
        final List<Boolean> answers = new ArrayList<Boolean>();
        dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                answers.add(confirmed);
            }
        });
        dialog.show();
        assertTrue(Host.said("2050年12月31日"));
        // x values of width/6, width/2 and 5*width/6 hit the middle of three equal thirds, which
        // hold the year, month and day columns.
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        flingAt(width / 6f, -150); // year up stays at the last year
        flingAt(width / 2f, -150); // month up wraps to January, the year stays
        assertTrue(Host.said("1月"));
        // From December 31, month up gives January, then February; day 31 does not exist in
        // February 2050, so it is clamped to 28.
        flingAt(width / 2f, -150); // February: day 31 is clamped
        // Going up from 28, the last day, wraps to 1, and going down returns to 28, which the
        // spoken full date confirms.
        flingAt(width * 5 / 6f, -150); // the last day wraps to the first
        assertTrue(Host.said("1日"));
        flingAt(width * 5 / 6f, 150); // and back
        session.press(50);
        assertTrue(Host.said("2050年2月28日"));

        // A right fling confirms: the listener gets true once, and getDate returns the picked
        // date.
        session.fling("right");
        assertEquals(1, answers.size());
        assertTrue(answers.get(0));
        Calendar got = Calendar.getInstance();
        got.setTime(dialog.getDate());
        assertEquals(2050, got.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, got.get(Calendar.MONTH));
        assertEquals(28, got.get(Calendar.DAY_OF_MONTH));
    }
}
