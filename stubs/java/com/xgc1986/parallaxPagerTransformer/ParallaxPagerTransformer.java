// Stand-in for ParallaxPagerTransformer (com.xgc1986.parallaxPagerTransformer): moves one child of each page at half speed.
package com.xgc1986.parallaxPagerTransformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxPagerTransformer implements ViewPager.PageTransformer {

    private final int id;

    public ParallaxPagerTransformer(int id) {
        this.id = id;
    }

    @Override
    public void transformPage(View view, float position) {
        View parallaxView = view.findViewById(id);
        if (parallaxView != null) {
            parallaxView.setTranslationX(-position * view.getWidth() * 0.5f);
        }
    }
}
