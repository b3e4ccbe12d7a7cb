/*
 * Collects view helpers: padding-aware window inset handling, dp-to-pixel conversion, summing the
 * elevation of ancestor views, RTL detection and mapping integer tint codes to PorterDuff modes.
 * doOnApplyWindowInsets captures the view's padding once, wraps the caller's listener so every
 * inset dispatch receives a fresh copy of that padding, and then calls
 * requestApplyInsetsWhenAttached so a dispatch is requested even for a view not yet in a window.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class ViewUtils {

    /**
     * Padding in start/end terms rather than left/right, so the horizontal sides follow the layout
     * direction.
     */
    public static class RelativePadding
    {
        public int start;

        public int top;

        public int end;

        public int bottom;

        public RelativePadding(int start, int top, int end, int bottom)
        {
            this.start = start;
            this.top = top;
            this.end = end;
            this.bottom = bottom;
        }

        /**
         * Copy constructor; each inset dispatch gets its own instance, so a listener can change it
         * without touching the padding captured at registration.
         */
        public RelativePadding(RelativePadding relativepadding)
        {
            start = relativepadding.start;
            top = relativepadding.top;
            end = relativepadding.end;
            bottom = relativepadding.bottom;
        }
    }

    public static interface OnApplyWindowInsetsListener
    {

        /**
         * Gets the view, the insets and a copy of the padding the view had when
         * doOnApplyWindowInsets was called; the insets it returns become the result of the
         * dispatch.
         */
        public abstract WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowinsetscompat, RelativePadding relativepadding);
    }


    public static void doOnApplyWindowInsets(View view, final OnApplyWindowInsetsListener listener)
    {
        // Padding is read once, before any listener runs, so later dispatches start from the
        // original values and not from padding an earlier dispatch set; insets are not added again
        // on each pass.
        final RelativePadding initialPadding = new RelativePadding(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new androidx.core.view.OnApplyWindowInsetsListener() {

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view1, WindowInsetsCompat windowinsetscompat)
            {
                return listener.onApplyWindowInsets(view1, windowinsetscompat, new RelativePadding(initialPadding));
            }

        });
        // Requests a dispatch now if attached, otherwise on attach, so the new listener is run for
        // the current insets.
        requestApplyInsetsWhenAttached(view);
    }

    public static float dpToPx(Context context, int dp)
    {
        // With density 2.0, dp = 8 gives 16.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float getParentAbsoluteElevation(View view)
    {
        float f = 0.0F;
        // Climbs while the parent is a View and stops at the first non-View parent; the view's own
        // elevation is not counted. Parents at elevation 2 and 4 give 6.
        for (ViewParent viewparent = view.getParent(); viewparent instanceof View; viewparent = viewparent.getParent())
        {
            f += ViewCompat.getElevation((View)viewparent);
        }

        return f;
    }

    public static boolean isLayoutRtl(View view)
    {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode mode)
    {

        // Only six codes are mapped; any other value, 0 included, returns the mode passed in
        // unchanged. Value 14 returns MULTIPLY.
        switch (value){
            case 3:
                mode = android.graphics.PorterDuff.Mode.SRC_OVER;
                break;

            case 5:
                mode = android.graphics.PorterDuff.Mode.SRC_IN;
                break;

            case 14:
                mode = android.graphics.PorterDuff.Mode.MULTIPLY;
                break;

            case 15:
                mode = android.graphics.PorterDuff.Mode.SCREEN;
                break;

            case 16:
                mode = android.graphics.PorterDuff.Mode.ADD;
                break;

            case 9:
                mode = android.graphics.PorterDuff.Mode.SRC_ATOP;
                break;
        }

        return mode;
    }

    public static void requestApplyInsetsWhenAttached(View view)
    {
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            // The listener removes itself before requesting insets, so it fires only on the first
            // attach after this call.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    view.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(view);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {

                }
            });
        }
    }

}
