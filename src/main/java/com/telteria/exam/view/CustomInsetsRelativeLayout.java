/*
 * Records the left, top and right system window insets for callers to read through getInsets, and
 * passes only the bottom inset on to the normal fitting, so content is padded at the bottom but
 * not under the status bar or at the sides.
 */
package com.telteria.exam.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

public class CustomInsetsRelativeLayout extends RelativeLayout {
    /**
     * Slots 0, 1 and 2 hold left, top and right; slot 3 is never written and stays 0.
     */
    private int[] insets = new int[4];

    public CustomInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final boolean fitSystemWindows(Rect rect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.insets[0] = rect.left;
            this.insets[1] = rect.top;
            this.insets[2] = rect.right;
            rect.left = 0;
            rect.top = 0;
            rect.right = 0;
        }
        return super.fitSystemWindows(rect);
    }

    public final int[] getInsets() {
        return this.insets;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            this.insets[0] = windowInsets.getSystemWindowInsetLeft();
            this.insets[1] = windowInsets.getSystemWindowInsetTop();
            this.insets[2] = windowInsets.getSystemWindowInsetRight();
            // E.g. insets (0, 72, 0, 120) store 0, 72, 0 and hand (0, 0, 0, 120) to the default
            // handling.
            return super.onApplyWindowInsets(windowInsets.replaceSystemWindowInsets(0, 0, 0, windowInsets.getSystemWindowInsetBottom()));
        }
        return windowInsets;
    }
}
