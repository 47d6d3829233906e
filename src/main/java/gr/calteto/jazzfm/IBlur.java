package gr.calteto.jazzfm;

import android.graphics.Bitmap;

public interface IBlur {

    public static final int MS_THRESHOLD_FOR_SMOOTH = 16;

    /**
     * Blur the bitmap.
     *
     * @param progress - progression toward blur
     * @param original - bitmap to blur
     * @return blurred bitmap
     */
    public abstract Bitmap blur(final int progress, final Bitmap original);
}
