// Stand-in for StikkyHeader (it.valnetia.stikkyheader.core.animator): the views moved along with the header.
package it.valnetia.stikkyheader.core.animator;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AnimatorBuilder {

    private final List<View> parallaxViews = new ArrayList<View>();

    public static AnimatorBuilder create() {
        return new AnimatorBuilder();
    }

    public AnimatorBuilder applyVerticalParallax(View view) {
        parallaxViews.add(view);
        return this;
    }

    void animate(float headerTranslation) {
        for (View view : parallaxViews) {
            view.setTranslationY(-headerTranslation / 2);
        }
    }
}
