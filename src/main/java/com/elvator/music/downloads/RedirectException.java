package com.elvator.music.downloads;

/**
 * Sends the download loop round again, after a redirect or a blocked redirect.
 */
class RedirectException extends Exception {
    RedirectException() {
        super("redirect");
    }

    /**
     * Every round counts, so a redirect that is not followed ends after the retry limit instead of
     * being requested again forever.
     */
    boolean shouldCountRetry() {
        return true;
    }
}
