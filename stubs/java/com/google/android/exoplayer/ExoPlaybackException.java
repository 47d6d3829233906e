// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): the error a player reports.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
