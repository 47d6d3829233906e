// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): a renderer the player is prepared with.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
