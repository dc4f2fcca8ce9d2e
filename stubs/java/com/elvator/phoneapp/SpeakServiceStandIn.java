package com.elvator.phoneapp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.elvator.callback.PlayerServiceStub;
import com.elvator.callback.SpeakServiceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the speech app's service (package com.elvator.phoneapp.tv, action
 * com.elvator.phoneapp.SpeakServiceForApp), which is another program. It answers the
 * IPlayerService binder: each text is recorded in TEXTS and logged (tag "Speaker", level debug,
 * prefixed "speech app: "), and "speaking" it ends with the caller's speakDone on the main
 * thread, unless a new text or stop interrupts it first.
 */
public class SpeakServiceStandIn extends Service {
    public static final List<String> TEXTS = Collections.synchronizedList(new ArrayList<String>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, SpeakServiceCallback> callbacks = new HashMap<String, SpeakServiceCallback>();

    private final PlayerServiceStub binder = new PlayerServiceStub() {
        @Override
        public void speak(final String appKey, String text) {
            TEXTS.add(text);
            Log.d("Speaker", "speech app: " + text);
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SpeakServiceCallback cb;
                    synchronized (callbacks) {
                        cb = callbacks.get(appKey);
                    }
                    if (cb != null) {
                        try {
                            cb.speakDone();
                        } catch (RemoteException e) {
                            synchronized (callbacks) {
                                callbacks.remove(appKey);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void stop(String appKey) {
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void registerCallback(String appKey, SpeakServiceCallback callback) {
            synchronized (callbacks) {
                callbacks.put(appKey, callback);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
