// Stand-in for me.crosswall.lib.coverflow.CoverFlow (Android-Coverflow library): its Builder sets a
// ViewPager's page margin and a PageTransformer that scales, shifts and turns the side pages.
package me.crosswall.lib.coverflow;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CoverFlow {
    private final ViewPager viewPager;
    private final float scaleValue;
    private final float pagerMargin;
    private final float spaceSize;
    private final float rotationY;

    private CoverFlow(Builder builder) {
        if (builder.viewPager == null) {
            throw new IllegalArgumentException("CoverFlow needs a ViewPager: call with(viewPager)");
        }
        viewPager = builder.viewPager;
        scaleValue = builder.scaleValue;
        pagerMargin = builder.pagerMargin;
        spaceSize = builder.spaceSize;
        rotationY = builder.rotationY;

        viewPager.setPageMargin(Math.round(pagerMargin));
        viewPager.setPageTransformer(false, new Transformer(scaleValue, spaceSize, rotationY));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * A page at position 0 (the current one) is left as is; towards the next position (±1 step) it shrinks by
     * {@code scale}, moves by {@code spaceSize} px and turns by up to {@code rotationY} degrees.
     */
    public static class Transformer implements ViewPager.PageTransformer {
        private final float scale;
        private final float spaceSize;
        private final float rotationY;

        public Transformer(float scale, float spaceSize, float rotationY) {
            this.scale = scale;
            this.spaceSize = spaceSize;
            this.rotationY = rotationY;
        }

        @Override
        public void transformPage(View page, float position) {
            // ViewPager gives the position in page widths; with a page margin one step to the next
            // page is (width + margin), so the position is counted in steps instead.
            if (page.getParent() instanceof ViewPager) {
                ViewPager pager = (ViewPager) page.getParent();
                int width = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
                int step = width + pager.getPageMargin();
                if (width > 0 && step > 0) position = position * width / step;
            }
            float p = Math.max(-1f, Math.min(1f, position));
            float s = 1f - scale * Math.abs(p);
            page.setScaleX(s);
            page.setScaleY(s);
            page.setTranslationX(spaceSize * p);
            if (rotationY != 0f) page.setRotationY(-rotationY * p);
        }
    }

    public static class Builder {
        private ViewPager viewPager;
        private float scaleValue;
        private float pagerMargin;
        private float spaceSize;
        private float rotationY;

        public Builder() {
        }

        public Builder with(ViewPager viewPager) {
            this.viewPager = viewPager;
            return this;
        }

        /** How much the side pages shrink: 0.3f leaves them at 70 %. */
        public Builder scale(float scaleValue) {
            this.scaleValue = scaleValue;
            return this;
        }

        /** The ViewPager page margin in px; negative values make the pages overlap. */
        public Builder pagerMargin(float pagerMargin) {
            this.pagerMargin = pagerMargin;
            return this;
        }

        /** Extra horizontal shift in px of a page at position ±1. */
        public Builder spaceSize(float spaceSize) {
            this.spaceSize = spaceSize;
            return this;
        }

        /** Degrees a page at position ±1 is turned about its vertical axis. */
        public Builder rotationY(float rotationY) {
            this.rotationY = rotationY;
            return this;
        }

        public CoverFlow build() {
            return new CoverFlow(this);
        }
    }
}
