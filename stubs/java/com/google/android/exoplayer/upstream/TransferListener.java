// Stand-in for ExoPlayer v1 (com.google.android.exoplayer.upstream): a listener to data transfers.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}
