/*
 * The speech app subclasses this as the service side of IPlayerService. onTransact reads each
 * incoming parcel in the field order the proxy writes and calls the matching method. asInterface
 * turns a binder into an IPlayerService: the object itself when it lives in this process, a
 * PlayerServiceProxy otherwise. The descriptor and the three codes must match on both sides.
 */
package com.elvator.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder-side base of IPlayerService (the speech app implements it) and the converter the client
 * uses. Transaction codes: 1 speak(appKey, text), 2 stop(appKey), 3 registerCallback(appKey, binder).
 */
public abstract class PlayerServiceStub extends Binder implements IPlayerService {
    static final String DESCRIPTOR = "com.elvator.phoneapp.IPlayerService";
    static final int TRANSACTION_SPEAK = 1;
    static final int TRANSACTION_STOP = 2;
    static final int TRANSACTION_REGISTER_CALLBACK = 3;

    public PlayerServiceStub() {
        // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds it
        // when caller and service share a process.
        this.attachInterface(this, DESCRIPTOR);
    }

    public static IPlayerService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // Non-null only for a binder whose local object was attached under DESCRIPTOR.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin instanceof IPlayerService) {
            return (IPlayerService) iin;
        }
        return new PlayerServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
        // Answers the framework's query for this interface's descriptor.
        case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
        case TRANSACTION_SPEAK: {
            // Throws SecurityException when the parcel's interface token is not DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            // appKey is read before text because the proxy writes it first; swapping the reads
            // would swap the values.
            String appKey = data.readString();
            this.speak(appKey, data.readString());
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_STOP:
            data.enforceInterface(DESCRIPTOR);
            this.stop(data.readString());
            reply.writeNoException();
            return true;
        case TRANSACTION_REGISTER_CALLBACK: {
            data.enforceInterface(DESCRIPTOR);
            String appKey = data.readString();
            this.registerCallback(appKey, SpeakServiceCallbackStub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }
        }
        // Codes this switch does not know fall back to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
    }
}
