package com.elvator.music.downloads;

import java.io.OutputStream;

/**
 * The state of one download across its request attempts.
 */
class DownloadState {
    String url;
    /** The target file; null until a file is chosen. */
    String filePath;
    /** Descriptor from the remote file callback; above 0 while open. */
    int remoteFd = -1;
    OutputStream outputStream;
    String mimeType;
    boolean retried;
    int retryAfterMillis;
    int redirectCount;
    String permanentUri;
    boolean gotData;

    DownloadState(DownloadInfo info) {
        url = info.uri;
        filePath = info.fileName;
        mimeType = info.mimeType;
    }
}
