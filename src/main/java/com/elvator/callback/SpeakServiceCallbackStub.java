/*
 * Receiving side of the speak-done callback. The constructor registers this object as the local
 * interface under the descriptor string. asInterface therefore returns this object itself when the
 * binder is in the same process, and otherwise wraps the binder in SpeakServiceCallbackProxy.
 * onTransact answers the interface query with the descriptor and maps transaction 1 to speakDone,
 * which subclasses implement.
 */
package com.elvator.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SpeakServiceCallbackStub extends Binder implements SpeakServiceCallback {
	public SpeakServiceCallbackStub() {
		this.attachInterface(this, "com.elvator.phoneapp.ISpeakServiceCallback");
	}
	
	public static SpeakServiceCallback asInterface(IBinder obj) {
        if ((obj==null)) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.elvator.phoneapp.ISpeakServiceCallback");
        if (((iin!=null)&&(iin instanceof SpeakServiceCallback))) {
            return ((SpeakServiceCallback)iin);
        }
        return new SpeakServiceCallbackProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
        switch (code) {
        case INTERFACE_TRANSACTION:
            reply.writeString("com.elvator.phoneapp.ISpeakServiceCallback");
            return true;
        case 1:
            // Rejects a parcel whose token differs from the one the proxy writes before calling.
            data.enforceInterface("com.elvator.phoneapp.ISpeakServiceCallback");
            this.speakDone();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
	}
}
