package com.elvator.testing;

import java.lang.reflect.Method;

import android.os.Environment;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowEnvironment;

import com.elvator.music.MusicApplication;

/**
 * The app's Application as the host runs it (robolectric.properties), on a device with its
 * storage card in. At the end of each test
 * the services the test started are destroyed and its background threads end, as when the
 * process ends, so that nothing carries over into the next test.
 */
public class HostApplication extends MusicApplication implements TestLifecycleApplication {
    /** The storage card is in before the app starts and scans it. */
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Session.endAll();
    }
}
