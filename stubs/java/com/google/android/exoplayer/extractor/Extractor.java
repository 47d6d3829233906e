// Stand-in for ExoPlayer v1 (com.google.android.exoplayer.extractor): a container format reader.
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
