package com.dormeria;

/**
 * Settings of the crash-report uploader. CrashHandler.install fills everything but uploadUrl,
 * which is the built-in report address.
 */
public final class CrashConfig {
    public static String uploadUrl = "http://stats.example/api/crash.do";
    public static String crashDir;
    public static String packageName;
    public static String versionName;
    public static String phoneModel;
    public static String androidVersion;
}
