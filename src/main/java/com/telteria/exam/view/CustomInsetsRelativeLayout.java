package com.telteria.exam.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

public class CustomInsetsRelativeLayout extends RelativeLayout {
    private int[] insets = new int[4];

    public CustomInsetsRelativeLayout(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    @Override
    protected final boolean fitSystemWindows(Rect paramRect) {
        if (Build.VERSION.SDK_INT >= 19) {
            this.insets[0] = paramRect.left;
            this.insets[1] = paramRect.top;
            this.insets[2] = paramRect.right;
            paramRect.left = 0;
            paramRect.top = 0;
            paramRect.right = 0;
        }
        return super.fitSystemWindows(paramRect);
    }

    public final int[] getInsets() {
        return this.insets;
    }

    @Override
    @TargetApi(21)
    public final WindowInsets onApplyWindowInsets(WindowInsets paramWindowInsets) {
        if (Build.VERSION.SDK_INT >= 20) {
            this.insets[0] = paramWindowInsets.getSystemWindowInsetLeft();
            this.insets[1] = paramWindowInsets.getSystemWindowInsetTop();
            this.insets[2] = paramWindowInsets.getSystemWindowInsetRight();
            return super.onApplyWindowInsets(paramWindowInsets.replaceSystemWindowInsets(0, 0, 0, paramWindowInsets.getSystemWindowInsetBottom()));
        }
        return paramWindowInsets;
    }
}
