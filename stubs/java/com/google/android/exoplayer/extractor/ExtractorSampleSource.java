// Stand-in for ExoPlayer v1 (com.google.android.exoplayer.extractor): reads the Uri through its DataSource.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DataSource dataSource;
    private final byte[] buffer;

    /**
     * The extractors and requestedBufferSize are ignored, whereas ExoPlayer's source parses the
     * stream with the extractors.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        buffer = new byte[allocator.getIndividualAllocationLength()];
    }

    @Override
    public void prepare() throws IOException {
        dataSource.open(uri);
    }

    @Override
    public int read() throws IOException {
        return dataSource.read(buffer, 0, buffer.length);
    }

    @Override
    public void release() {
        dataSource.close();
    }
}
