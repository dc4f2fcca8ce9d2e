package com.elvator.music;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.elvator.common.Preferences;
import com.elvator.device.DeviceInfo;

import java.io.File;

/**
 * Adds downloads to DownloadProvider and names the directory where songs are saved.
 */
public class CacheUtil {
    private final ContentResolver resolver;

    /**
     * owner is the caller's package name or save path; each row carries its task's own file.
     */
    public CacheUtil(ContentResolver resolver, String owner) {
        this.resolver = resolver;
    }

    /** Adds a download row; DownloadService then fetches it. */
    public Uri add(DownloadTask task) {
        return resolver.insert(DownloadProvider.CONTENT_URI, task.toContentValues());
    }

    public Uri insert(DownloadTask task) {
        return add(task);
    }

    /** Preferences key of the download folder chosen in the download manager. */
    public static final String DOWNLOAD_DIR = "downloaddir";

    /**
     * The directory for downloaded and saved songs, ending with "/": the one chosen in the
     * download manager, else one on external storage, or, when that is not mounted, on the first
     * storage path that exists.
     */
    public static String getCacheDir(Context context, String packageName) {
        String chosen = Preferences.getInstance().getString(DOWNLOAD_DIR, null);
        if (chosen != null) {
            return chosen + "/";
        }
        String path = Environment.getExternalStorageDirectory().getPath();
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String[] paths = DeviceInfo.getStoragePaths(context);
            if (paths != null) {
                for (String candidate : paths) {
                    if (new File(candidate).exists()) {
                        path = candidate;
                        break;
                    }
                }
            }
        }
        return path + "/examplesoft/music/download/";
    }
}
