/*
 * Plays a video URL in an overlay with a loading spinner and standard media controls, and hides
 * the overlay when playback ends. Its views live in static fields so the static playVideo and
 * clearVideo can reuse the overlay from elsewhere. Both need onCreateView to have run first, or
 * the fields are null.
 */
package com.example.browser.fragment;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.example.browser.Activity.MainActivity;

import vault.goldclock.R;

public class VideoFragment extends Fragment {
    public static View rootView;
    static VideoView videoView;
    static ProgressBar progressBar;

    /**
     * Stops the current video by clearing its URI and hides the overlay, the same steps the
     * completion listener takes.
     */
    public static void clearVideo() {
        videoView.setVideoURI(null);
        videoView.start();
        rootView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
    }

    /**
     * Shows the overlay and spinner again and starts the new URL. The onPrepared listener set in
     * onCreateView hides the spinner once the video is ready.
     */
    public static void playVideo(String videoURL) {
        rootView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        Uri vidUri = Uri.parse(videoURL);
        videoView.setVideoURI(vidUri);
        videoView.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment must be created with a "url" argument.
        String videoUrl = getArguments().getString("url");

        rootView = inflater.inflate(R.layout.fragment_videoview, container, false);
        // Tells MainActivity that the overlay now exists.
        MainActivity.instance.videoFragmentCreated = true;
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        // Consumes clicks so they do not reach views underneath
        rootView.findViewById(R.id.RLMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        videoView = (VideoView) rootView.findViewById(R.id.videoView);

        Uri vidUri = Uri.parse(videoUrl);
        videoView.setVideoURI(vidUri);

        videoView.setMediaController(new MediaController(getActivity()));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressBar.setVisibility(View.GONE);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.setVideoURI(null);
                videoView.start();
                rootView.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getActivity(), "Error in connection", Toast.LENGTH_SHORT).show();
                // Returning false marks the error as unhandled, so VideoView's own error handling
                // runs after the toast.
                return false;
            }
        });

        // Playback begins once the video is prepared, and at that point the spinner is hidden.
        videoView.start();

        return rootView;
    }
}
