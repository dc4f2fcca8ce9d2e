/*
 * Plays media through Android's MediaPlayer, reusing one instance across tracks by resetting it.
 * Its completion, error and prepared callbacks are mapped onto BasePlayer states. open and playUri
 * both prepare synchronously, then start playback, taking the volume from MusicPlayService.volume
 * on a 0–100 scale. For local files on API 23 and later, open applies the saved playback speed and
 * remembers the path, so reapplySpeed can reload the file at a new speed from the current
 * position. playTrack runs open on a new thread with the source's download URL.
 */
package com.elvator.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;

import com.elvator.common.AppUtils;
import com.elvator.common.Preferences;
import com.elvator.music.MusicPlayService;
import com.elvator.music.MusicSource;
import com.elvator.music.PlaybackSpeed;

import java.io.File;

public final class SystemPlayer extends BasePlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer = null;

    private String playingPath; // 当前播放的文件路径，用于变速后重新播放定位

    @Override
    public final int getPosition() {
        int position = 0;
        try {
            if (mediaPlayer != null) {
                position = mediaPlayer.getCurrentPosition();
                // Logs on every call, so frequent position polling writes a log line each time.
                AppUtils.log("DMRC", "this MyMediaPlayer getCurrentPosition is:" + position);
            }
        } catch (Exception e) {
            // nothing
        }
        // An exception from the player, such as a call in a wrong state, leaves the result at 0.
        return position;
    }


    @Override
    public final void setVolume(float leftVolume, float rightVolume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }


    @Override
    public final void seekTo(int progress) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Runs open() on a new thread because prepare() blocks; open sets state 2 when it succeeds.
     */
    public final void playTrack(final MusicSource media) {

        // Nothing is returned to the caller; success or failure shows only through state changes
        // and the error listener.
        new Thread(new Runnable()

        {
            @Override
            public void run() {
                String downloadUrl = media.getDownloadUrl();
                open(downloadUrl);
            }
        }).start();
    }

    /****
     * 播放指定的 Uri
     **/
    public final boolean playUri(Context ctx, Uri uri) {
        playingPath = null; // play uri时，用此方法不能修改速率
        boolean ret = false;
        try {

            // The first call creates the player and registers this object for all three callbacks;
            // later calls reset the same instance.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
            } else {
                mediaPlayer.reset();
            }

            try {
                // Volume 80 gives 0.8 on each channel; the value is applied to the instance even
                // before a data source is set.
                setVolume(MusicPlayService.volume / 100f, MusicPlayService.volume / 100f);
            } catch (Exception e) {
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(ctx, uri);
            // prepare blocks until the media is ready; the state is then set to 2 here and again
            // by onPrepared if that callback arrives.
            mediaPlayer.prepare();
            mediaPlayer.start();
            setState(2);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();

            // On failure the error is reported but the state is left as it was.
            reportError("media can't start ...");
            ret = false;
        }
        return ret;
    }

    @Override
    @SuppressLint("NewApi")
    public final boolean open(String path) {
        boolean ret = false;

        try {

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
            } else {
                mediaPlayer.reset();
            }

            try {
                setVolume(MusicPlayService.volume / 100f, MusicPlayService.volume / 100f);
            } catch (Exception e) {
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Any path the player accepts works here, but speed is applied only when the path
            // names an existing local file.
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();

            if (Build.VERSION.SDK_INT >= 23) {
                // 本地文件播放时支持变速
                File file = new File(path);
                if (file.exists()) {
                    playingPath = path;
                    int speedIndex =
                            Preferences.getInstance().getInt("Music_PlaySpeed", 0);
                    // The preference stores an index into PlaybackSpeed's constants, 0 by default;
                    // an index out of range throws, the catch reports an error, and playback does
                    // not start.
                    PlaybackSpeed speed = PlaybackSpeed.values()[speedIndex];
                    // The player's current parameters are read, given the new speed, and set back.
                    PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                    playbackParams.setSpeed(speed.getRate());
                    mediaPlayer.setPlaybackParams(playbackParams);
                }
            }

            mediaPlayer.start();
            setState(2);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError("media can't start ...");
        }
        return ret;
    }

    @Override
    public final int getDuration() {
        int ret = 0;

        try {
            if (mediaPlayer != null) {
                ret = mediaPlayer.getDuration();
            }
        } catch (Exception e) {
        }

        return ret;
    }

    @Override
    public final boolean isIdle() {
        int state = getState();
        return state == 0 || state == 3;
    }

    @Override
    public final void pause() {
        // The state becomes 1 even when there is no player or it is not playing.
        setState(1);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
        }
    }

    @Override
    public final void stop() {
        // reset keeps the instance for reuse; if reset throws, the player is released and a new
        // one is created on the next open or playUri.
        setState(0);

        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    public final void resume() {
        // There is no state check, so this starts any existing instance and sets state 2.
        if (mediaPlayer != null) {
            setState(2);
            mediaPlayer.start();
        }
    }

    public final void release() {
        // Setting state 3 here fires the finish listener, just as a natural end of playback does.
        setState(3);

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaplayer) {
        // Clearing the path makes reapplySpeed do nothing after a track ends.
        playingPath = null;
        AppUtils.log("Util_", "Enter into onCompletion.......");
        setState(3);
    }

    @Override
    public final boolean onError(MediaPlayer mediaplayer, int what, int extra) {

        // The message joins what and extra, e.g. what 1 and extra -1004 give "1-->-1004".
        reportError(what + "-->" + extra);
        playingPath = null;

        setState(0);
        // Handled here: returning false would make MediaPlayer also call onCompletion, which would
        // advance a second time.
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaplayer) {
        // Sets the playing state whenever MediaPlayer reports that preparation is done.
        setState(2);
    }

    // 按当前设置的速率重新加载文件，并从原位置继续播放
    @SuppressLint("NewApi")
    public final void reapplySpeed() {
        // Only acts while a local file opened through open is loaded on API 23 or later; playUri,
        // completion and errors all clear playingPath.
        if (mediaPlayer == null || Build.VERSION.SDK_INT < 23 || playingPath == null)
            return;

        int speedIndex =
                Preferences.getInstance().getInt("Music_PlaySpeed", 0);
        PlaybackSpeed speed = PlaybackSpeed.values()[speedIndex];
        // The position is read before reset, because reset discards it.
        int currentPosition = mediaPlayer.getCurrentPosition();
        mediaPlayer.reset();
        try {
            setVolume(MusicPlayService.volume / 100f, MusicPlayService.volume / 100f);
        } catch (Exception e) {
        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(playingPath);
            mediaPlayer.prepare();
            PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
            playbackParams.setSpeed(speed.getRate());
            mediaPlayer.setPlaybackParams(playbackParams);
            // The seek comes after prepare and the speed change and before start, so playback
            // resumes where it was; any failure reports an error and leaves the state unchanged.
            mediaPlayer.seekTo(currentPosition);
            mediaPlayer.start();
        } catch (Exception e) {
            reportError("media can't start ...");
        }
    }
}
