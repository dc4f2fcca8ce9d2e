package com.elvator.music.downloads;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.elvator.music.CacheUtil;

import java.io.File;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chooses download files and answers space and network questions for the download engine.
 */
final class StorageUtils {
    static final Random random = new Random();

    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?");

    private StorageUtils() {
    }

    /**
     * The file is the hint (the full path the task asked for); without one it is named from the
     * response or the URL inside the download directory. An existing file of that name is kept and
     * the new one gets "-1", "-2"... before its extension.
     */
    static String generateSaveFile(Context context, String url, String hint, String contentDisposition,
            String contentLocation, String mimeType, int destination, long contentLength,
            String storageHint, String packageName) throws StorageException {
        File target;
        if (!TextUtils.isEmpty(hint)) {
            target = new File(hint);
        } else {
            target = new File(CacheUtil.getCacheDir(context, packageName), chooseName(url, contentDisposition, contentLocation));
        }
        if (contentLength > 0 && getAvailableBytes(getFilesystemRoot(context, target.getPath())) < contentLength) {
            throw new StorageException(498, "insufficient space for " + target);
        }
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; target.exists(); i++) {
            target = new File(target.getParentFile(), base + "-" + i + ext);
        }
        return target.getAbsolutePath();
    }

    private static String chooseName(String url, String contentDisposition, String contentLocation) {
        if (contentDisposition != null) {
            Matcher m = DISPOSITION_NAME.matcher(contentDisposition);
            if (m.find()) {
                return new File(m.group(1)).getName();
            }
        }
        String name = contentLocation != null ? Uri.parse(contentLocation).getLastPathSegment() : null;
        if (TextUtils.isEmpty(name)) {
            name = Uri.parse(url).getLastPathSegment();
        }
        return TextUtils.isEmpty(name) ? "download" : name;
    }

    static long getAvailableBytes(File root) {
        return root.getUsableSpace();
    }

    /**
     * The nearest existing directory on the path, which reports the space of its filesystem.
     */
    static File getFilesystemRoot(Context context, String path) {
        File dir = new File(path).getAbsoluteFile();
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        return dir != null ? dir : context.getFilesDir();
    }

    static boolean isNetworkAvailable(TimeSource timeSource) {
        return timeSource.isNetworkAvailable();
    }
}
