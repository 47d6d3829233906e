/*
 * Blurs a bitmap in place with a horizontal box blur run twice, each pass writing its result
 * transposed. The second pass therefore blurs the original columns and also restores the original
 * pixel layout.
 */
package gr.calteto.jazzfm;

import android.graphics.Bitmap;

public class GaussianFastBlur implements IBlur {

    @Override
    public Bitmap blur(int radius, Bitmap original) {
        int w = original.getWidth();
        int h = original.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        // The input bitmap is changed and returned, so it must be mutable, because setPixels
        // throws on an immutable bitmap.
        original.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlurTransposed(pixels, tmp, w, h, radius);
        // Swapping w and h makes this pass read tmp as an h-wide image, and transposing again puts
        // the pixels back in w x h order.
        boxBlurTransposed(tmp, pixels, h, w, radius);
        original.setPixels(pixels, 0, w, 0, 0, w, h);
        return original;
    }

    // blurs every row of src (w x h) and writes it as a column of dst (h x w)
    private static void boxBlurTransposed(int[] src, int[] dst, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, g = 0, b = 0;
            // Seeds the running sums for x = 0 with indices clamped to the row. With r = 2, the
            // window is src[0] three times plus src[1] and src[2].
            for (int k = -r; k <= r; k++) {
                int p = src[row + Math.min(Math.max(k, 0), w - 1)];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | (b / div);
                // Slides the window one step by adding the pixel entering at x + r + 1 and
                // removing the one leaving at x - r, with both indices clamped to the row edges.
                int in = src[row + Math.min(x + r + 1, w - 1)];
                int out = src[row + Math.max(x - r, 0)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
