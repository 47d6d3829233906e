// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): the audio renderer, holding its source.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    final SampleSource source;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        this.source = source;
    }
}
