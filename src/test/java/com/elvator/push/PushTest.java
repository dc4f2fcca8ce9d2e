/*
 * Tests push messages end to end: PushDb stores them, PushMsgActivity lists and deletes them after
 * a ConfirmActivity step, the app's start pulls new ones from the stub server, and an alarm pulls
 * again according to PushConfig's interval and quiet hours. The server starts once per class, and
 * each test waits for the start-up poll's threads before resetting Host. That poll leaves two
 * stored messages, a last id of 2 and a one-hour interval, which the pull tests rely on. The last
 * test checks the DeviceFeature snapshot and the PushFusion helpers against Robolectric's device.
 */
package com.elvator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.music.MusicApplication;
import com.elvator.stubserver.LocalServer;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Session session = new Session();
    /**
     * Application context, taken from Host after each reset.
     */
    private Context context;

    /** The server is up before the app starts and polls. */
    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    /** The poll of the app's start has ended. */
    @Before
    public void setUp() {
        Session.threadsEnded();
        Host.setUp();
        context = Host.app();
    }

    /**
     * Builds a message with the fields the store and list screen use; time is in milliseconds.
     */
    private static PushMessage message(int id, String cate, String text, long time) {
        PushMessage m = new PushMessage();
        m.setId(id);
        m.setCategory(cate);
        m.setMessageText(text);
        m.setPushTime(time);
        return m;
    }

    /**
     * Reads the store back as message texts, in stored order.
     */
    private static List<String> stored() throws Exception {
        List<String> texts = new ArrayList<String>();
        for (PushMessage m : PushDb.getContent()) {
            texts.add(m.getMessageText());
        }
        return texts;
    }

    @Test
    public void messagesAreBrowsedNewestFirstCopiedAndDeletedAfterConfirming() throws Exception {
        // One day in milliseconds, so the push times fall 1, 2, 30 and 90 days after the epoch.
        long day = 86400000L;
        PushDb.writeContent(new ArrayList<PushMessage>(Arrays.asList(
                message(1, "通知", "旧通知", 1 * day), message(2, "http://news", "新闻", 2 * day),
                message(3, "通知", "最新通知", 90 * day), message(4, "通知", "中间通知", 30 * day))));
        session.launch(PushMsgActivity.class, new Intent());
        // Each category appears once, even though 通知 holds three messages.
        assertEquals(Arrays.asList("通知", "http://news"), session.rows());

        session.tapRow(1);
        // Within a category, messages run newest first: 90, 30, then 1 days.
        assertEquals(Arrays.asList("最新通知", "中间通知", "旧通知"), session.rows());
        // Tapping a message opens its actions rather than deleting it.
        session.tapRow(2);
        assertEquals(Arrays.asList("删除所选", "清空所有消息"), session.rows());

        // Delete the selected one: confirmed in ConfirmActivity, then back on the shorter list.
        session.tapRow(1);
        assertTrue(session.top() instanceof ConfirmActivity);
        assertTrue(Host.said("确定要删除所选消息吗？"));
        // A right fling confirms the delete.
        session.fling("right");
        assertTrue(Host.said("删除成功"));
        assertEquals(Arrays.asList("最新通知", "旧通知"), session.rows());
        // The store keeps its original order, minus the deleted message.
        assertEquals(Arrays.asList("旧通知", "新闻", "最新通知"), stored());

        // Delete all of the category, confirmed: back on the categories, one left.
        session.tapRow(1);
        // Row 2 of the actions is 清空所有消息 for the current category.
        session.tapRow(2);
        assertTrue(Host.said("确定要清空该分类下的所有消息吗？"));
        session.fling("right");
        // With 通知 emptied, only the link category remains.
        assertEquals(Arrays.asList("http://news"), session.rows());
        assertEquals(Arrays.asList("新闻"), stored());

        // A link category offers copying; cancelling a delete keeps the message.
        session.tapRow(1);
        session.tapRow(1);
        // Only the link category's message adds a copy action ahead of the two delete actions.
        assertEquals(Arrays.asList("复制消息文本", "删除所选", "清空所有消息"), session.rows());
        session.tapRow(1);
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("新闻", clip.getPrimaryClip().getItemAt(0).getText().toString());
        session.tapRow(2);
        // A left fling cancels, so the store is unchanged.
        session.fling("left");
        assertEquals(Arrays.asList("新闻"), stored());

        // Deleting the last message closes the screen.
        session.tapRow(2);
        session.fling("right");
        // Emptying the store closes PushMsgActivity, leaving no screen on top.
        assertTrue(session.top() == null);
        assertEquals(0, stored().size());
    }

    @Test
    public void theStartPullsNewMessagesWhoseNotificationOpensThemAndTheAlarmAsksAgain() throws Exception {
        // These two messages arrived through the start-up poll.
        assertEquals(Arrays.asList("广播大全里新增了城市交通广播。", "星河乐队的新专辑《星河》已经上架，快去听听吧。"), stored());
        assertEquals(2, PushConfig.getLastPushId(context));
        // 3600000 ms is one hour.
        assertEquals(3600000, PushConfig.getNextInterval(context));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the first notification's content intent stands in for a tap that opens the
        // messages.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        session.settle();
        assertTrue(session.top() instanceof PushMsgActivity);
        assertEquals(Arrays.asList("系统通知", "新歌推荐"), session.rows());

        // A second start within the interval asks nothing.
        LocalServer.clearLog();
        ((MusicApplication) context).onCreate();
        // Waits for any poll started by the repeated onCreate before the log is checked.
        Session.threadsEnded();
        // The last pull was less than one interval ago, so no query is sent.
        assertFalse(Host.served("querynextv2.do"));

        // The alarm, once the interval has gone by, asks for what came after the last id.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        // Backdating the last pull by one interval makes the alarm's pull due.
        PushConfig.setLastPullTime(context, System.currentTimeMillis() - 3600000);
        alarm.send();
        Host.idle();
        Session.threadsEnded();
        // The query asks for messages after the last stored id, 2.
        assertTrue(Host.served("querynextv2.do", "lastId=2"));
        // The stored count stays at two after this pull.
        assertEquals(2, stored().size());
    }

    @Test
    public void anEmptyStoreSaysSoAndCloses() {
        PushDb.getFile().delete();
        session.launch(PushMsgActivity.class, new Intent());
        assertTrue(Host.said("没有消息!"));
        assertTrue(session.top() == null);
    }

    @Test
    public void pullIsDueAfterTheIntervalAndOnlyOutsideQuietHours() {
        // The start-up pull has just happened, so the one-hour interval has not yet passed.
        assertFalse(PushConfig.needToPull(context)); // pulled at the start
        PushConfig.setNextInterval(context, 1000);
        // The 1000 ms request reads back as 120000 ms.
        assertEquals(120000, PushConfig.getNextInterval(context));
        PushConfig.setLastPullTime(context, System.currentTimeMillis() - 120000);
        // Backdating by the stored 120000 ms makes a pull due.
        assertTrue(PushConfig.needToPull(context));

        // Pulls are allowed in the hours after the start up to and including the end.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        PushConfig.setSilenceStart(context, hour);
        PushConfig.setSilenceEnd(context, 23);
        // The current hour equals the start, so it falls outside the allowed hours and no pull is
        // due.
        assertFalse(PushConfig.needToPull(context));
        PushConfig.setSilenceStart(context, Math.max(hour - 1, 0));
        PushConfig.setSilenceEnd(context, hour);
        // For example, at hour 14 the window from 13 to 14 allows a pull, but at hour 0 both
        // bounds are 0 and no pull is due.
        assertEquals(hour > 0, PushConfig.needToPull(context));
    }

    @Test
    public void deviceSnapshotAndHelpersAnswerFromTheDevice() {
        PackageInfo speech = new PackageInfo();
        // A package with this name and versionCode 7 is installed so that the snapshot reports it
        // as elvatorCode.
        speech.packageName = "com.elvator.phoneapp.tv";
        speech.versionCode = 7;
        speech.applicationInfo = new android.content.pm.ApplicationInfo();
        speech.applicationInfo.packageName = speech.packageName;
        shadowOf(context.getPackageManager()).installPackage(speech);
        DeviceFeature feature = new DeviceFeature(); // the start's poll filled the shared one
        // init reads the device and the installed packages afresh through context.
        feature.init(context);
        JSONObject json = JSON.parseObject(feature.toJSON());
        assertEquals(7, json.getIntValue("elvatorCode"));
        // versionCode reads back as 0 in this setup.
        assertEquals(0, json.getIntValue("versionCode"));
        assertEquals(Build.MODEL, json.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, json.getIntValue("api"));
        // Robolectric's device is reported as not rooted.
        assertFalse(json.getBooleanValue("root"));

        assertEquals("音乐", PushFusion.getApplicationName(context, context.getPackageName()));
        // A package that is not installed yields null instead of a label.
        assertNull(PushFusion.getApplicationName(context, "com.example.absent"));
        // Robolectric's default active network is of mobile type.
        assertEquals(ConnectivityManager.TYPE_MOBILE, PushFusion.getNetworkType(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the type reads back as -1.
        assertEquals(-1, PushFusion.getNetworkType(context));
    }
}
