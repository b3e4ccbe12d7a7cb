package com.google.android.material.internal;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class i_2 {

    public static class d_2
    {
        public int a;

        public int b;

        public int c;

        public int d;

        public d_2(int i, int j, int k, int l)
        {
            a = i;
            b = j;
            c = k;
            d = l;
        }

        public d_2(d_2 relativepadding)
        {
            a = relativepadding.a;
            b = relativepadding.b;
            c = relativepadding.c;
            d = relativepadding.d;
        }
    }

    public static interface c_2
    {

        public abstract WindowInsetsCompat a(View view, WindowInsetsCompat windowinsetscompat, d_2 relativepadding);
    }


    public static void a(View view, final c_2 listener)
    {
        // Records the padding as it is now. The listener below always starts from these values, so
        // insets are not added again to padding that was already raised.
        final d_2 initialPadding = new d_2(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view1, WindowInsetsCompat windowinsetscompat)
            {
                // A fresh copy each time, so the listener can alter the padding it gets without
                // changing the padding recorded when the listener was attached.
                return listener.a(view1, windowinsetscompat, new d_2(initialPadding));
            }

        });
        // Without this request a view that is already attached would get no insets until something
        // else asked for them.
        f(view);
    }

    public static float b(Context context, int i)
    {
        // Unit 1 is dip. With density 2.0, i = 8 gives 16.0 px.
        return TypedValue.applyDimension(1, i, context.getResources().getDisplayMetrics());
    }

    public static float c(View view)
    {
        float f = 0.0F;
        // Adds up the elevation of every ancestor that is a View and stops at the first parent
        // that is not one. A view with no parent gives 0.
        for (ViewParent viewparent = view.getParent(); viewparent instanceof View; viewparent = viewparent.getParent())
        {
            f += ViewCompat.getElevation((View)viewparent);
        }

        return f;
    }

    public static boolean d(View view)
    {
        // Direction 1 is right-to-left.
        return ViewCompat.getLayoutDirection(view) == 1;
    }

    /**
     * Any code not in the switch returns the mode passed in unchanged, so the caller's mode acts
     * as the default.
     */
    public static PorterDuff.Mode e(int i, PorterDuff.Mode mode)
    {

        switch (i){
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

    public static void f(View view)
    {
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // Removed before the request so the insets are asked for once, on the first
                    // attach only.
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
