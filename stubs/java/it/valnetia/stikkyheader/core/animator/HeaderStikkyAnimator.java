// Stand-in for StikkyHeader (it.valnetia.stikkyheader.core.animator): slides the header up to its minimum height.
package it.valnetia.stikkyheader.core.animator;

import it.valnetia.stikkyheader.core.HeaderAnimator;

public abstract class HeaderStikkyAnimator extends HeaderAnimator {

    private AnimatorBuilder animatorBuilder;

    public abstract AnimatorBuilder getAnimatorBuilder();

    @Override
    protected void onAnimatorAttached() {
        animatorBuilder = getAnimatorBuilder();
    }

    @Override
    public void onScroll(int scrolledY) {
        float translation = Math.min(0, Math.max(getMinHeightHeader() - getHeader().getHeight(), -scrolledY));
        getHeader().setTranslationY(translation);
        animatorBuilder.animate(translation);
    }
}
