/*
 * Keeps the paint color and a moving point for a highlight redrawn on the field view, which must
 * be set before setAlpha or setRadius since both invalidate it.
 */
package com.telteria.exam.view;

import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.view.View;

import storage.ColorMath;

public class MaterialBackgroundDetector {
    private int color;
    private int baseColor;
    private float startX;
    private float startY;
    private float currentX;
    private float currentY;
    private Paint paint;
    private int width;
    private int height;
    private ObjectAnimator animator;
    private int radiusPadding;
    View view;

    private int computeBlendedColor(int to, int from) {
        return ColorMath.applyAlpha(to, from);
    }

    private int computeBlendedAlpha(int to, int from) {
        return ColorMath.applyAlpha(to, from);
    }

    private void updatePaint() {
        if (paint == null) paint = new Paint();
        paint.setColor(color);
    }

    public void setAlpha(int alpha) {
        computeBlendedAlpha(baseColor, alpha);
        color = computeBlendedColor(baseColor, alpha);
        updatePaint();
        this.view.invalidate();
    }

    public void setRadius(float r) {
        float dragFract =
                animator != null ? animator.getAnimatedFraction() : 0;
        // The point moves from the start toward the centre as the animator advances: start (100,
        // 400), size 400x800 and fraction 0.5 give (150, 400).
        currentX = startX + dragFract * (width / 2 - startX);
        currentY = startY + dragFract * (height / 2 - startY);
        float currentR = (float) Math.sqrt((currentX - startX) * (currentX - startX)
                + (currentY - startY) * (currentY - startY)) + radiusPadding;
        // If the distance plus radiusPadding exceeds r, the offset is scaled by r/currentR, e.g.
        // 50 with r 25 and no padding becomes 25.
        if (currentR > r) {
            currentX = startX + (currentX - startX) * r / currentR;
            currentY = startY + (currentY - startY) * r / currentR;
        }
        this.view.invalidate();
    }
}
