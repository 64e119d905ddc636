package com.ZenlaVex;

/**
 * Six playback events, each handing the implementer the same pair of string values.
 */
public interface PairCallback {
    void onPlay(String first, String second);

    void onPause(String first, String second);

    void onResume(String first, String second);

    void onSeek(String first, String second);

    void onComplete(String first, String second);

    void onError(String first, String second);
}
