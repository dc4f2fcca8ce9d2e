package com.elvator.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Device facts: storage roots and the phone's IMEI. com.elvator.storage.StorageUtils is this class
 * under another name.
 */
public class DeviceInfo {
    protected DeviceInfo() {
    }

    /**
     * Roots of the storage volumes: the primary external storage first, then the root of each
     * further volume the app has a files directory on (".../Android/data/<package>/files", a
     * removable card), each only while mounted; null when none is. Callers check each root
     * themselves.
     */
    public static String[] getStoragePaths(Context context) {
        List<String> paths = new ArrayList<String>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        if (Build.VERSION.SDK_INT >= 19) {
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int i = path.indexOf("/Android/data/");
                if (i <= 0) {
                    continue;
                }
                path = path.substring(0, i);
                if (!paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        return paths.isEmpty() ? null : paths.toArray(new String[paths.size()]);
    }

    /** The phone's IMEI, or null when there is none or reading it is not allowed. */
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Push polling is on unless the user turns it off. */
    public static boolean isEnabledByDefault() {
        return true;
    }
}
