/*
 * Sends each IPlayerService call to a service in another process. Each public method writes the
 * stub's descriptor and its arguments into a data parcel, then passes it to call. call makes a
 * blocking transact on the remote binder and rethrows any exception the service wrote into the
 * reply.
 */
package com.elvator.callback;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IPlayerService for a service in another process.
 */
final class PlayerServiceProxy implements IPlayerService {
    private IBinder binder;

    PlayerServiceProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public void speak(String appKey, String text) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(PlayerServiceStub.DESCRIPTOR);
        data.writeString(appKey);
        data.writeString(text);
        call(PlayerServiceStub.TRANSACTION_SPEAK, data);
    }

    @Override
    public void stop(String appKey) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(PlayerServiceStub.DESCRIPTOR);
        data.writeString(appKey);
        call(PlayerServiceStub.TRANSACTION_STOP, data);
    }

    @Override
    public void registerCallback(String appKey, SpeakServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(PlayerServiceStub.DESCRIPTOR);
        data.writeString(appKey);
        // A null callback is written as a null binder instead of calling asBinder on it.
        data.writeStrongBinder(callback == null ? null : callback.asBinder());
        call(PlayerServiceStub.TRANSACTION_REGISTER_CALLBACK, data);
    }

    private void call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a two-way call, so the caller waits until the service's onTransact
            // returns.
            binder.transact(code, data, reply, 0);
            // An exception the service recorded in the reply is thrown here. A reply holding only
            // writeNoException passes silently.
            reply.readException();
        } finally {
            // Both parcels are recycled even when transact throws, so callers must not touch data
            // after handing it to call.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }
}
