/*
 * Callback run by BasePlayer.setState each time the state is set to 3.
 */
package com.elvator.player;

public interface OnFinishListener {
    void onFinished();
}
