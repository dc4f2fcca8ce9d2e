package com.elvator.callback;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback the speech app calls (descriptor "com.elvator.phoneapp.ISpeakServiceCallback") when it
 * has finished speaking the last text it was given.
 */
public interface SpeakServiceCallback extends IInterface {
    void speakDone() throws RemoteException;
}
