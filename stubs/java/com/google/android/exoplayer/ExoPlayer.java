// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): a player without a decoder that reads the stream.
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_READY = 4;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl();
        }
    }

    void prepare(TrackRenderer... renderers);

    void addListener(Listener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void release();
}
