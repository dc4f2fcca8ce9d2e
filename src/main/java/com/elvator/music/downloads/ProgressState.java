package com.elvator.music.downloads;

/**
 * What one request attempt knows about the response and the bytes received.
 */
class ProgressState {
    boolean resuming;
    String etag;
    int currentBytes;
    String contentLength;
    String contentDisposition;
    String contentLocation;
    int lastUpdateBytes;
    long lastUpdateTime;
}
