/*
 * Callback run by BasePlayer.setState whenever the state value actually changes.
 */
package com.elvator.player;

public interface OnStateChangeListener {
    void onStateChanged();
}
