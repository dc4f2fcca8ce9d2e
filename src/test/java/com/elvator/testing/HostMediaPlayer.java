package com.elvator.testing;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's media player keeps its playback parameters (speed), which Robolectric's gives as
 * null. Registered for every test and the start in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    /** The player that was asked for its parameters last, i.e. the one that opened a file. */
    public static HostMediaPlayer last;
    public static float speed = 1f;

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        last = this;
        return new PlaybackParams().setSpeed(speed);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
    }
}
