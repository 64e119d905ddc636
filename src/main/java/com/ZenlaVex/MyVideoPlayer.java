/*
 * Plays one video at a time through the process-wide MediaPlayer of MediaPlayerHolder, which calls
 * back into this view once setVideo has made it the holder's listener. The prepared flag gates
 * every player call. playWhenReady carries a start() made before preparation through to
 * onPrepared2. surfaceReady tells setVideo whether the display can be attached at once or must
 * wait for surfaceCreated. One Handler drives a 500 ms progress refresh while playing and a 3 s
 * auto-hide of the controls.
 */
package com.ZenlaVex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Video player view: a VideoSurfaceView fed by the shared MediaPlayerHolder, with a control bar
 * (play/pause, position, remaining time) and vertical volume and brightness bars. A tap toggles the
 * controls, a horizontal swipe seeks, a vertical swipe sets the volume on the right half and the
 * brightness on the left half.
 */
public class MyVideoPlayer extends FrameLayout implements MediaPlayerHolder.PlayerListener, SurfaceHolder.Callback {

    /**
     * onStatusChanged reports errors only: status and errorCode are MediaPlayer's what and extra.
     */
    public interface PlayerListener {
        void onStatusChanged(int status, int errorCode);

        void onControlsHidden();

        void onControlsShown();
    }

    private VideoSurfaceView surfaceView;
    private LinearLayout controls;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView remainingText;
    private VerticalSeekBar volumeBar;
    private VerticalSeekBar brightnessBar;
    private Window window;
    private AudioManager audioManager;
    private PlayerListener playerListener;
    /**
     * prepared means the holder's player has finished preparing the current video. playWhenReady
     * records that playback is wanted and is cleared on pause and completion. surfaceReady means
     * the surface exists and can take the display.
     */
    private boolean prepared, playWhenReady, surfaceReady;
    /**
     * Holds the value at the start of a swipe: a player position in ms for horizontal swipes, or a
     * level bar's progress for vertical ones. Swipe progress is added to it.
     */
    private int seekStart;
    private Handler handler = new Handler();

    /**
     * Refreshes the seek bar and both time labels, then reposts itself every 500 ms while the
     * player plays. When playback stops the chain ends until start, onPrepared2 or a seek posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (prepared) {
                int position = getPlayer().getCurrentPosition();
                seekBar.setProgress(position);
                positionText.setText(TimeFormat.formatClock(position));
                // Remaining time is duration minus position, e.g. 60000 - 45500 = 14500 ms.
                remainingText.setText(TimeFormat.formatDuration(getPlayer().getDuration() - position, true));
            }
            if (isPlaying())
                handler.postDelayed(this, 500);
        }
    };

    /**
     * Hides the controls only while playing, so a paused or finished video keeps them on screen.
     */
    private Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            if (isPlaying())
                setControlsVisible(false);
        }
    };

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        surfaceView = new VideoSurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(0x99000000);
        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying())
                    pause();
                else
                    start();
            }
        });
        positionText = new TextView(context);
        positionText.setTextColor(Color.WHITE);
        remainingText = new TextView(context);
        remainingText.setTextColor(Color.WHITE);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser filters out progressUpdater's own setProgress calls, which would
                // otherwise seek the player to where it already is every 500 ms.
                if (fromUser && prepared)
                    getPlayer().seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        controls.addView(playButton);
        controls.addView(positionText);
        controls.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        controls.addView(remainingText);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        int barHeight = (int) (160 * getResources().getDisplayMetrics().density);
        brightnessBar = new VerticalSeekBar(context);
        brightnessBar.setMax(100);
        brightnessBar.setProgress(50);
        addView(brightnessBar, new LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.START | Gravity.CENTER_VERTICAL));
        volumeBar = new VerticalSeekBar(context);
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        addView(volumeBar, new LayoutParams(LayoutParams.WRAP_CONTENT, barHeight, Gravity.END | Gravity.CENTER_VERTICAL));
        SeekBar.OnSeekBarChangeListener levelListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // There is no fromUser check here: the swipe code moves the bars with setProgress,
                // and this listener is what applies that change. Volume changes pass flags 0, so
                // no system volume UI is asked for.
                if (bar == volumeBar)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                else if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Progress 0 still gives 0.01, not 0, and progress 50 gives 0.5. Nothing
                    // happens until setWindow has supplied a window.
                    params.screenBrightness = Math.max(progress, 1) / 100f;
                    window.setAttributes(params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        volumeBar.setOnSeekBarChangeListener(levelListener);
        brightnessBar.setOnSeekBarChangeListener(levelListener);

        setOnTouchListener(new TouchSwipeListener() {
            @Override
            public void onTap() {
                setControlsVisible(controls.getVisibility() != VISIBLE);
            }

            @Override
            public void onSwipe(SwipeDirection direction) {
                // Horizontal swipes start from the current position, or 0 before preparation.
                // Vertical swipes start from the progress of the bar on the side where the touch
                // went down.
                if (direction == SwipeDirection.LEFT || direction == SwipeDirection.RIGHT)
                    seekStart = prepared ? getPlayer().getCurrentPosition() : 0;
                else
                    seekStart = (downX > getWidth() / 2 ? volumeBar : brightnessBar).getProgress();
                setControlsVisible(true);
            }

            @Override
            public void onSwipeProgress(SwipeDirection direction, float progress) {
                // One pixel seeks 100 ms; vertical swipes move the level bars by a step per 20 px.
                if (direction == SwipeDirection.LEFT || direction == SwipeDirection.RIGHT) {
                    if (prepared) {
                        // The cast truncates the pixel count before multiplying. For example,
                        // seekStart 10000 and a right swipe of 35.7 px seek to 10000 + 35 × 100 =
                        // 13500 ms, clamped to 0..duration. The progress refresh is posted so the
                        // labels follow the seek.
                        int to = seekStart + (int) (direction == SwipeDirection.RIGHT ? progress : -progress) * 100;
                        getPlayer().seekTo(Math.max(0, Math.min(to, getPlayer().getDuration())));
                        handler.post(progressUpdater);
                    }
                } else {
                    VerticalSeekBar bar = downX > getWidth() / 2 ? volumeBar : brightnessBar;
                    // A step is max/15, but at least 1. The brightness bar (max 100) moves 6 per
                    // 20 px, so 45 px up from 50 gives 50 + 2 × 6 = 62. A stream with max 15 moves
                    // 1 per 20 px.
                    int steps = (int) (progress / 20) * Math.max(1, bar.getMax() / 15);
                    bar.setProgress(seekStart + (direction == SwipeDirection.UP ? steps : -steps));
                }
            }

            @Override
            public void onSwipeEnd() {
                // The 3 s hide timer counts from the end of the swipe, not from its start.
                handler.removeCallbacks(autoHide);
                handler.postDelayed(autoHide, 3000);
            }
        });
    }

    private MediaPlayer getPlayer() {
        return MediaPlayerHolder.getInstance().getPlayer();
    }

    /**
     * The control bar and both level bars always share one visibility, and the listener, if set,
     * hears each change. Every show schedules the hide 3 s later; every hide cancels it.
     */
    private void setControlsVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        controls.setVisibility(visibility);
        volumeBar.setVisibility(visibility);
        brightnessBar.setVisibility(visibility);
        if (playerListener != null) {
            if (visible)
                playerListener.onControlsShown();
            else
                playerListener.onControlsHidden();
        }
        handler.removeCallbacks(autoHide);
        if (visible)
            handler.postDelayed(autoHide, 3000);
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }

    /**
     * Prepares path for playback; the title is not shown by this view.
     */
    public void setVideo(String path, String title, Activity activity) {
        // Cleared first so that no player call is made while the new preparation runs; onPrepared2
        // sets it again.
        prepared = false;
        MediaPlayerHolder holder = MediaPlayerHolder.getInstance();
        holder.reset();
        holder.listener = this;
        holder.prepare(activity, path);
        // If the surface already exists, surfaceCreated will not fire again, so the display is
        // attached here. Otherwise surfaceCreated does it.
        if (surfaceReady)
            getPlayer().setDisplay(surfaceView.getHolder());
    }

    public void start() {
        // Recorded even when not prepared, so onPrepared2 starts playback once preparation
        // finishes.
        playWhenReady = true;
        if (prepared) {
            getPlayer().start();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            // Restarts the progress chain, which ended when playback last stopped, and the 3 s
            // auto-hide.
            handler.post(progressUpdater);
            handler.removeCallbacks(autoHide);
            handler.postDelayed(autoHide, 3000);
        }
    }

    public void pause() {
        playWhenReady = false;
        if (isPlaying())
            getPlayer().pause();
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Stops playback where it is; start() plays on from there.
     */
    public void stop() {
        // pause() clears playWhenReady, so a pending preparation will not start playback. The
        // progress chain is also removed.
        pause();
        handler.removeCallbacks(progressUpdater);
    }

    public boolean isPlaying() {
        return prepared && getPlayer().isPlaying();
    }

    @Override
    public void onPrepared2() {
        prepared = true;
        seekBar.setMax(getPlayer().getDuration());
        handler.post(progressUpdater);
        if (playWhenReady)
            start();
    }

    @Override
    public void onBufferingUpdate2(int percent) {
    }

    @Override
    public void onError2(int what, int extra) {
        // Clearing prepared makes isPlaying false and stops player calls until the next
        // onPrepared2. The error reaches the listener only if one is set.
        prepared = false;
        if (playerListener != null)
            playerListener.onStatusChanged(what, extra);
    }

    @Override
    public void onCompletion2() {
        // Shown controls stay up after completion, since auto-hide acts only while playing.
        playWhenReady = false;
        playButton.setImageResource(android.R.drawable.ic_media_play);
        setControlsVisible(true);
    }

    @Override
    public void onSeekComplete2() {
    }

    @Override
    public void onVideoSizeChanged2() {
        surfaceView.requestLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        getPlayer().setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Playback is paused and the display detached because the surface is gone. A new surface
        // reattaches the display but does not resume playback.
        surfaceReady = false;
        pause();
        getPlayer().setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops every pending refresh and auto-hide so none runs on a detached view.
        handler.removeCallbacksAndMessages(null);
        // The listener is released only if it is still this view, so a view that has since called
        // setVideo keeps its callbacks.
        if (MediaPlayerHolder.getInstance().listener == this)
            MediaPlayerHolder.getInstance().listener = null;
        super.onDetachedFromWindow();
    }
}
