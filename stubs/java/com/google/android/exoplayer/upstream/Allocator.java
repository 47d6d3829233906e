// Stand-in for ExoPlayer v1 (com.google.android.exoplayer.upstream): gives the size of buffer segments.
package com.google.android.exoplayer.upstream;

public interface Allocator {

    int getIndividualAllocationLength();
}
