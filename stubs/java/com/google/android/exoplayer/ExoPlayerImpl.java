// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): reads the source on a worker thread, reports to the main looper.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private SampleSource source;
    private volatile boolean playing;

    @Override
    public void prepare(TrackRenderer... renderers) {
        // Only the first renderer's source is used, whereas ExoPlayer drives every renderer it is
        // given.
        source = ((MediaCodecAudioTrackRenderer) renderers[0]).source;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        boolean start = playWhenReady && !playing;
        playing = playWhenReady;
        if (start) {
            new Thread(new Runnable() {
                public void run() {
                    play();
                }
            }).start();
        }
    }

    @Override
    public void release() {
        playing = false;
        if (source != null) {
            source.release();
        }
    }

    private void play() {
        try {
            source.prepare();
            if (source.read() != -1) {
                notifyListeners(null);
            }
            // Bytes are read and discarded, so no sound plays, whereas ExoPlayer decodes and
            // renders the audio.
            while (playing && source.read() != -1) {
            }
        } catch (IOException e) {
            notifyListeners(new ExoPlaybackException(e));
        } finally {
            source.release();
        }
    }

    private void notifyListeners(final ExoPlaybackException error) {
        handler.post(new Runnable() {
            public void run() {
                if (!playing) {
                    return;
                }
                for (Listener listener : listeners) {
                    if (error == null) {
                        listener.onPlayerStateChanged(true, STATE_READY);
                    } else {
                        listener.onPlayerError(error);
                    }
                }
            }
        });
    }
}
