/*
 * Wraps one shared MediaPlayer behind a lazily created singleton and relays its playback events to
 * a single PlayerListener. prepare swaps the current player for a fresh one, registers this object
 * for all six event kinds and starts asynchronous preparation, so results arrive later through the
 * callbacks. The video size reported by the player is cached in videoWidth and videoHeight, which
 * VideoSurfaceView reads when measuring; reset zeroes those two fields only.
 */
package com.ZenlaVex;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

class MediaPlayerHolder implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static MediaPlayerHolder instance;

    public int videoWidth = 0;
    public int videoHeight = 0;

    /**
     * Receives every relayed event; each callback checks it for null, so events are dropped while
     * it is unset.
     */
    public PlayerListener listener;
    public PlayerListener secondListener;
    public MediaPlayer player = new MediaPlayer();

    public static MediaPlayerHolder getInstance() {
        if (instance == null) {
            instance = new MediaPlayerHolder();
        }
        return instance;
    }

    public MediaPlayerHolder() {
    }

    public void prepare(Context ctx, String path) {
        try {
            // A null or empty path leaves the current player untouched.
            if (!TextUtils.isEmpty(path)) {
                // The previous player is released before a new one is built, so a player reference
                // taken earlier through getPlayer can no longer be used.
                player.release();
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                try {
                    player.setDataSource(ctx, Uri.parse(path));
                } catch (Exception e) {

                    // A data-source failure is reported to the listener as error 0/0, yet the
                    // steps below still run.
                    onError(null, 0, 0);

                }
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnBufferingUpdateListener(this);
                player.setOnSeekCompleteListener(this);
                player.setOnErrorListener(this);
                player.setOnVideoSizeChangedListener(this);

                // Returns at once; onPrepared fires later when the player is ready to start.
                player.prepareAsync();
            }
        } catch (Exception ignored) {
        }
    }

    public void reset() {
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (listener != null) {
            listener.onBufferingUpdate2(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onCompletion2();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (listener != null) {
            listener.onError2(what, extra);
        }
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onPrepared2();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onSeekComplete2();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // The size is read back from the player rather than taken from the width and height
        // arguments.
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        if (listener != null) {
            listener.onVideoSizeChanged2();
        }
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    interface PlayerListener {
        void onPrepared2();

        void onBufferingUpdate2(int percent);

        void onError2(int what, int extra);

        void onCompletion2();

        void onSeekComplete2();

        void onVideoSizeChanged2();
    }

}
