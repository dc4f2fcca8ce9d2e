package com.elvator.music.downloads;

/**
 * Logging switches of the download engine.
 */
final class Constants {
    /** Logs the main steps of each download. */
    static final boolean LOGV = false;
    /** Logs every header and chunk. */
    static final boolean LOGVV = false;

    private Constants() {
    }
}
