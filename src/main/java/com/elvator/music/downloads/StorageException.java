package com.elvator.music.downloads;

/**
 * No file could be chosen for a download; status is the download status to record.
 */
class StorageException extends Exception {
    final int status;
    final String message;

    StorageException(int status, String message) {
        super(message);
        this.status = status;
        this.message = message;
    }
}
