package com.elvator.callback;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the callback. speakDone sends code 1 carrying only the interface token.
 */
final class SpeakServiceCallbackProxy implements SpeakServiceCallback {
    private IBinder binder;

    SpeakServiceCallbackProxy(IBinder binder) {
        this.binder = binder;
    }
    
    @Override
    public final void speakDone() throws RemoteException {
    	Parcel localParcel1 = Parcel.obtain();
	    try {
	    	localParcel1.writeInterfaceToken("com.elvator.phoneapp.ISpeakServiceCallback");
	    	// Flag 1 is FLAG_ONEWAY, so the call returns without waiting and no reply parcel is
	    	// passed.
	    	binder.transact(1, localParcel1, null, 1);
	    } finally {
	    	localParcel1.recycle();
	    }
    }
    
    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
