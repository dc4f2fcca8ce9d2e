/*
 * Client side of the speak-done callback. It wraps a remote binder and sends transaction 1 as a
 * one-way call, carrying only the interface token; the stub's onTransact turns it back into
 * speakDone.
 */
package com.elvator.callback;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class SpeakServiceCallbackProxy implements SpeakServiceCallback {
    private IBinder binder;

    SpeakServiceCallbackProxy(IBinder binder) {
        this.binder = binder;
    }
    
    @Override
    public final void speakDone() throws RemoteException {
    	Parcel data = Parcel.obtain();
	    try {
	    	data.writeInterfaceToken("com.elvator.phoneapp.ISpeakServiceCallback");
	    	// A one-way call returns without waiting, so no reply parcel is passed.
	    	binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
	    } finally {
	    	// Recycling in finally returns the parcel to the pool even when transact throws.
	    	data.recycle();
	    }
    }
    
    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
