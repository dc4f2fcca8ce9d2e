package com.elvator.fileaccess;

import android.os.RemoteException;

/**
 * The checked variant of IFileCallback; when both are offered, this one is used.
 */
public interface ISafeFileCallback {
    int openFile(String path, boolean append) throws RemoteException;

    /** Returns the number of bytes written. */
    int writeFile(int fd, byte[] data, int offset, int length) throws RemoteException;

    void closeFile(int fd) throws RemoteException;
}
