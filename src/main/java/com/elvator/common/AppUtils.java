package com.elvator.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * App-wide helpers: the stored application context, device and storage probes, time text and
 * logging.
 */
public class AppUtils {
    /** The key this app gives the speech app's service; the package name once init has run. */
    public static String appKey;
    private static Context appContext;

    public static void init(Context context) {
        initContext(context);
    }

    public static void initContext(Context context) {
        appContext = context.getApplicationContext();
        appKey = context.getPackageName();
    }

    /** Volume keys in an activity of this app set the music volume, which speech also uses. */
    public static void setupActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public static void initActivity(Activity activity) {
        setupActivity(activity);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    /** The external storage (the card that songs, downloads and the cache live on) is mounted. */
    public static boolean isStorageReady(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasDataCard(Context context) {
        return isStorageReady(context);
    }

    public static boolean hasStorageCard(Context context) {
        return isStorageReady(context);
    }

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The same time as words, for example "3分5秒" or "1小时2分0秒". */
    public static String formatTimeSpoken(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        return (hours > 0 ? hours + "小时" : "") + (seconds / 60 % 60) + "分" + (seconds % 60) + "秒";
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /** MANUFACTURER_MODEL_DEVICE, for example "HUAWEI_HUAWEI B199_B199". */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.DEVICE;
    }

    public static String getDeviceModel() {
        return getDeviceInfo();
    }

    public static String getDeviceName() {
        return getDeviceInfo();
    }

    public static void copyTextToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        Speaker.getInstance().speak("已复制");
    }

    /** Makes the audio file at path the phone's ringtone, adding it to the media store if needed. */
    public static void setRingtone(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            Uri uri = null;
            Cursor c = resolver.query(base, new String[] { MediaStore.Audio.Media._ID },
                    MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    uri = ContentUris.withAppendedId(base, c.getLong(0));
                }
                c.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            if (uri == null) {
                values.put(MediaStore.Audio.Media.DATA, path);
                values.put(MediaStore.Audio.Media.TITLE, new File(path).getName());
                uri = resolver.insert(base, values);
            } else {
                resolver.update(uri, values, null, null);
            }
            if (uri == null) {
                Speaker.getInstance().speak("设置铃声失败");
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            Speaker.getInstance().speak("设置铃声成功");
        } catch (SecurityException e) {
            // Writing the system ringtone setting needs WRITE_SETTINGS, which the user may not grant.
            Speaker.getInstance().speak("设置铃声失败");
        }
    }
}
