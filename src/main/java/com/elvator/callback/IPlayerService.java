package com.elvator.callback;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the speech app's service (package com.elvator.phoneapp.tv, action
 * com.elvator.phoneapp.SpeakServiceForApp). The service speaks one text at a time: a new text
 * interrupts the one being spoken, and the registered callback's speakDone follows each text that
 * was spoken to the end. Calls name the app by its key.
 */
public interface IPlayerService extends IInterface {
    void speak(String appKey, String text) throws RemoteException;

    void stop(String appKey) throws RemoteException;

    void registerCallback(String appKey, SpeakServiceCallback callback) throws RemoteException;
}
