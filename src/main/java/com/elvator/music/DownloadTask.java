package com.elvator.music;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * A download to be added to DownloadProvider: the address, the title shown in the download list
 * and the file it is saved to.
 */
public class DownloadTask {
    private final Uri uri;
    private String title;
    private String packageName;
    /** The full path of the file to write. */
    private String hint;

    public DownloadTask(Uri uri) {
        this.uri = uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        setTitle(name);
    }

    /**
     * ownerPackage names the package whose download directory receives the file.
     */
    public void setDestination(Context context, String fileName, String ownerPackage) {
        packageName = context.getPackageName();
        if (fileName != null) {
            hint = new File(CacheUtil.getCacheDir(context, ownerPackage), fileName.replace('/', '_')).getAbsolutePath();
        }
    }

    public void init(Context context, String fileName, String packageName) {
        setDestination(context, fileName, packageName);
    }

    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("uri", uri.toString());
        values.put("title", title);
        values.put("notificationpackage", packageName);
        values.put("hint", hint);
        return values;
    }
}
