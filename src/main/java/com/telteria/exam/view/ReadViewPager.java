/*
 * Pager that installs, by reflection, a scroller with a quintic ease-out curve and a 600 ms
 * default duration that can be made instant. Jumps of more than one page go without animation, and
 * the page transformer keeps every page opaque while pinning the page to the right in place.
 */
package com.telteria.exam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ReadViewPager extends ViewPager {

    private ViewPagerScroller scroller;

    public ReadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new ViewPagerScroller(getContext());
        try {
            // If the field is not found, the error is printed and the stock scroller stays, so the
            // custom curve and instant flag have no effect.
            final Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupPageTransformer();
    }

    @Override
    public void setCurrentItem(int item, boolean smooth) {
        // Jumps over more than one page happen without animation.
        if (Math.abs(getCurrentItem() - item) > 1) {
            // The flag is set only around this call and cleared after, so later swipes keep their
            // normal duration.
            scroller.setInstantScroll(true);
            super.setCurrentItem(item, false);
            scroller.setInstantScroll(false);
        } else {
            scroller.setInstantScroll(false);
            super.setCurrentItem(item, smooth);
        }
    }


    public void setupPageTransformer() {

        // true reverses drawing order so lower positions draw on top, letting the outgoing page
        // cover the pinned one.
        setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position < -1.0f) {
                    page.setAlpha(1.0f);
                } else if (position <= 0.0f) {
                    page.setAlpha(1.0f);
                    page.setTranslationX(0.0f);
                } else if (position <= 1.0f) {
                    // The page on the right stays in place while the current page slides off it.
                    page.setAlpha(1.0f);
                    page.setTranslationX(-position * page.getWidth());
                } else {
                    page.setAlpha(1.0f);
                }
            }
        });

    }


    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    static class ViewPagerScroller extends Scroller {
        private static final Interpolator interpolator;
        public boolean instantScroll;

        static {
            interpolator = new Interpolator() {
                public float getInterpolation(float t) {
                    // Computes (t-1)^5 + 1: 0 at t=0, 1 at t=1 and about 0.97 already at t=0.5, so
                    // motion starts fast and eases out.
                    t -= 1.0f;
                    return t * t * t * t * t + 1.0f;
                }
            };
        }

        public ViewPagerScroller(Context context) {
            super(context, interpolator);
        }

        public void setInstantScroll(boolean instant) {
            instantScroll = instant;
        }

        public void startScroll(int x, int y, int dx, int dy, int duration) {
            if (instantScroll) {
                // Duration 0 lets the scroll finish at its target on the next offset computation.
                super.startScroll(x, y, dx, dy, 0);
            } else super.startScroll(x, y, dx, dy, duration);
        }

        public void startScroll(int x, int y, int dx, int dy) {
            startScroll(x, y, dx, dy, 600);
        }
    }
}
