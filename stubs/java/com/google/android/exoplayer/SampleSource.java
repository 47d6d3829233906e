// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): a source of media bytes.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    void prepare() throws IOException;

    int read() throws IOException;

    void release();
}
