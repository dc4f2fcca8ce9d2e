package com.elvator.testing;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import com.elvator.music.MusicApplication;

/**
 * The app's Application as the host runs it (robolectric.properties): at the end of each test
 * the services the test started are destroyed and its background threads end, as when the
 * process ends, so that nothing carries over into the next test.
 */
public class HostApplication extends MusicApplication implements TestLifecycleApplication {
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
