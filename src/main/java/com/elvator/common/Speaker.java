package com.elvator.common;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.elvator.callback.IPlayerService;
import com.elvator.callback.SpeakServiceCallbackStub;

import java.util.LinkedList;
import java.util.Locale;

/**
 * The one way the app speaks. Texts go to the speech app's service while MusicManager has one
 * bound, otherwise to Android's TextToSpeech. Every text is logged with tag "Speaker".
 * The speech app speaks one text at a time, so queued texts wait here and the next one is sent
 * when it reports speakDone.
 */
public class Speaker implements TextToSpeech.OnInitListener {
    private static final String TAG = "Speaker";
    private static final Speaker instance = new Speaker();

    private Context context;
    private TextToSpeech tts;
    private IPlayerService playerService;
    private String appKey;
    private final LinkedList<String> pending = new LinkedList<String>();
    /** True while the speech app is speaking a text this Speaker sent. */
    private boolean remoteBusy;

    private final SpeakServiceCallbackStub callback = new SpeakServiceCallbackStub() {
        @Override
        public void speakDone() {
            synchronized (Speaker.this) {
                sendNext();
            }
        }
    };

    private Speaker() {
    }

    public static Speaker getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        if (tts == null) {
            tts = new TextToSpeech(this.context, this);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.CHINA);
        }
    }

    /**
     * Called by MusicManager's connection on connect (service) and disconnect (null). Texts still
     * waiting for the speech app go to TextToSpeech when it goes away.
     */
    public synchronized void bindPlayerService(IPlayerService service, String appKey, ServiceConnection connection) {
        this.playerService = service;
        this.appKey = appKey;
        remoteBusy = false;
        if (service != null) {
            try {
                service.registerCallback(appKey, callback);
            } catch (RemoteException e) {
                this.playerService = null;
            }
        }
        if (playerService == null) {
            while (!pending.isEmpty()) {
                speakLocal(pending.poll(), TextToSpeech.QUEUE_ADD);
            }
        }
    }

    /** Speaks after whatever is being spoken or waiting. */
    public synchronized void speak(String text) {
        Log.i(TAG, String.valueOf(text));
        if (playerService != null) {
            pending.add(text);
            if (!remoteBusy) {
                sendNext();
            }
        } else {
            speakLocal(text, TextToSpeech.QUEUE_ADD);
        }
    }

    /** Drops what is waiting, interrupts what is being spoken and speaks this text. */
    public synchronized void speakNow(String text) {
        Log.i(TAG, String.valueOf(text));
        if (playerService != null) {
            pending.clear();
            pending.add(text);
            sendNext();
        } else {
            speakLocal(text, TextToSpeech.QUEUE_FLUSH);
        }
    }

    public synchronized void stop() {
        pending.clear();
        remoteBusy = false;
        if (playerService != null) {
            try {
                playerService.stop(appKey);
            } catch (RemoteException e) {
                playerService = null;
            }
        }
        if (tts != null) {
            tts.stop();
        }
    }

    public void playEffect(SoundEffectType type) {
        Context ctx = context;
        if (ctx != null) {
            ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(type.audioEffect);
        }
    }

    public int getScreenWidth() {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().widthPixels;
    }

    /** Sends the next waiting text to the speech app; the caller holds the lock. */
    private void sendNext() {
        String text = pending.poll();
        remoteBusy = text != null;
        if (text == null || playerService == null) {
            return;
        }
        try {
            playerService.speak(appKey, text);
        } catch (RemoteException e) {
            // The speech app is gone: this text and the rest are spoken locally.
            playerService = null;
            remoteBusy = false;
            speakLocal(text, TextToSpeech.QUEUE_ADD);
            while (!pending.isEmpty()) {
                speakLocal(pending.poll(), TextToSpeech.QUEUE_ADD);
            }
        }
    }

    /** The "[n2]"-style reading tags are for the speech app's engine; TextToSpeech gets plain text. */
    @SuppressWarnings("deprecation")
    private void speakLocal(String text, int queueMode) {
        if (tts != null && text != null) {
            tts.speak(text.replaceAll("\\[n\\d\\]", ""), queueMode, null);
        }
    }
}
