package com.elvator.fileaccess;

import android.os.RemoteException;

/**
 * File access offered by another process (a binder callback). Descriptors are that process's
 * handles; a value above 0 is an open file.
 */
public interface IFileCallback {
    int openFile(String path, boolean append) throws RemoteException;

    /** Returns the number of bytes written. */
    int writeFile(int fd, byte[] data, int offset, int length) throws RemoteException;

    void closeFile(int fd) throws RemoteException;

    void deleteFile(String path) throws RemoteException;
}
