// Stand-in for ExoPlayer v1 (com.google.android.exoplayer.upstream): a readable stream of bytes.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    long open(Uri uri) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close();
}
