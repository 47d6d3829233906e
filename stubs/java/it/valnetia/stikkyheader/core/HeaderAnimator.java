// Stand-in for StikkyHeader (it.valnetia.stikkyheader.core): moves the header as the list scrolls.
package it.valnetia.stikkyheader.core;

import android.view.View;

public abstract class HeaderAnimator {

    private View header;
    private int minHeightHeader;

    void setupAnimator(View header, int minHeightHeader) {
        this.header = header;
        this.minHeightHeader = minHeightHeader;
        onAnimatorAttached();
    }

    protected abstract void onAnimatorAttached();

    public abstract void onScroll(int scrolledY);

    public View getHeader() {
        return header;
    }

    public int getMinHeightHeader() {
        return minHeightHeader;
    }
}
