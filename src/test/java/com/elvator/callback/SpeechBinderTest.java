/*
 * Tests two parts of the speech callback path. First, Speaker hands texts to the installed speech
 * app one at a time and releases the next only after the previous one is done. Second,
 * SpeakServiceCallbackStub turns a speakDone that arrives through a foreign binder into a call on
 * the local callback.
 */
package com.elvator.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.elvator.common.Speaker;
import com.elvator.music.MusicPlayService;
import com.elvator.phoneapp.SpeakServiceStandIn;
import com.elvator.testing.Host;
import com.elvator.testing.Session;

@RunWith(RobolectricTestRunner.class)
public class SpeechBinderTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void theSpeechAppGetsOneTextAtATimePacedBySpeakDone() {
        Session.installSpeechApp();
        Robolectric.buildService(MusicPlayService.class).create();
        Host.idle();
        SpeakServiceStandIn.TEXTS.clear();
        Speaker.getInstance().speak("一");
        Speaker.getInstance().speak("二");
        Speaker.getInstance().speak("三");
        // Three speak calls in a row deliver only the first text; the other two wait.
        assertEquals(Arrays.asList("一"), SpeakServiceStandIn.TEXTS);
        // Idling lets each text finish in turn, which releases the queued texts in their original
        // order.
        Host.idle();
        assertEquals(Arrays.asList("一", "二", "三"), SpeakServiceStandIn.TEXTS);
        Speaker.getInstance().bindPlayerService(null, null, null);
    }

    @Test
    public void speakDoneCrossesABinderThroughTheProxy() throws RemoteException {
        final int[] done = { 0 };
        final SpeakServiceCallbackStub callback = new SpeakServiceCallbackStub() {
            @Override
            public void speakDone() {
                done[0]++;
            }
        };
        // Another process's view of the callback: a binder with no local interface.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the raw transaction to the stub, the way a call from another process
                // arrives. The stub decodes it and calls speakDone.
                return callback.transact(code, data, reply, flags);
            }
        };
        // This binder has no local interface, so asInterface wraps it in a proxy distinct from
        // callback.
        SpeakServiceCallback proxy = SpeakServiceCallbackStub.asInterface(remote);
        assertTrue(proxy != callback);
        proxy.speakDone();
        assertEquals(1, done[0]);
        // Given the stub itself, asInterface returns it unchanged instead of a proxy.
        assertTrue(SpeakServiceCallbackStub.asInterface(callback) == callback);
    }
}
