package com.elvator.music.downloads;

/**
 * Ends the current attempt of a download with the status to record.
 */
class StopRequestException extends Exception {
    final int finalStatus;

    StopRequestException(int finalStatus, String message) {
        super(message);
        this.finalStatus = finalStatus;
    }

    StopRequestException(int finalStatus, String message, Throwable cause) {
        super(message, cause);
        this.finalStatus = finalStatus;
    }
}
