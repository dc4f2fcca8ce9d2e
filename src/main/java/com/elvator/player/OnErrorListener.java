/*
 * Callback run by BasePlayer.reportError when a non-null error is reported.
 */
package com.elvator.player;

public interface OnErrorListener {
    boolean onError();
}
