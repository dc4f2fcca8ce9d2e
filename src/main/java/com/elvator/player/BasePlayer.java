/*
 * Abstract base for audio players. It holds the three listener slots and one volatile playback
 * state, and leaves opening, seeking, volume and transport control to subclasses. Subclasses
 * record progress through setState and failures through reportError, and both of these notify the
 * listeners.
 */
package com.elvator.player;

import com.elvator.common.AppUtils;

public abstract class BasePlayer {
    protected PlayerMarker marker = null;
    protected OnFinishListener finishListener = null;
    protected OnErrorListener errorListener = null;
    protected OnStateChangeListener stateListener = null;
    /**
     * Holds the most recent reported message; only reportError reads it.
     */
    private String lastError;

    public BasePlayer() {
    }

    public abstract int getPosition();

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract void seekTo(int progress);

    public final void setFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    public final void setErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    public final void setStateListener(OnStateChangeListener listener) {
        this.stateListener = listener;
    }

    public abstract boolean open(String path);

    public abstract int getDuration();

    // 状态：0 空闲，1 暂停，2 播放中，3 播放结束
    private volatile int state = 0;

    /**
     * The state listener fires only when the value changes. The finish listener fires on every
     * call with 3, even when the state was already 3.
     */
    public final void setState(int state) {
        int oldState = this.state;
        this.state = state;
        if (oldState != state) {
            if (stateListener != null) {
                stateListener.onStateChanged();
            }
        }

        if (state == 3) {
            if (finishListener != null) {
                finishListener.onFinished();
            }
        }
    }

    /**
     * Passing null clears the error without notifying anyone; the message is logged in both cases.
     */
    protected final void reportError(String err) {
        lastError = err;
        AppUtils.log("Util_", "lastError : " + err);
        if (lastError != null) {
            if (errorListener != null) {
                errorListener.onError();
            }
        }
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isPlaying() {
        return this.state == 2;
    }

    public final boolean isPaused() {
        return this.state == 1;
    }

    /**
     * Ended (3) counts as idle, just like 0; unlike the other state queries, this one can be
     * overridden.
     */
    public boolean isIdle() {
        int state = this.state;
        return state == 0 || state == 3;
    }

    public abstract void pause();

    public abstract void stop();

    public abstract void resume();
}
