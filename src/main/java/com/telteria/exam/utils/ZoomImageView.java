/*
 * Custom view showing one bitmap, fitted to the view at first, that the user can pan with one
 * finger and pinch-zoom with two. Touch handling only updates shared fields (mode, dx/dy, scale,
 * zoomRatio, midpoint) and calls invalidate; onDraw then rebuilds the matrix from those fields in
 * drawFit, drawClamped or drawPanned, each writing back translateX/translateY and the displayed
 * image size. Scale stays between minScale, the fit scale set by drawFit, and four times that.
 * viewWidth and viewHeight come from onLayout and bound every fit, clamp and pan.
 */
package com.telteria.exam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View {
	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private int viewWidth;
	private int viewHeight;
	private float lastX = -1;
	private float lastY = -1;
	// 1 = fit to view, 2 = zoom in, 3 = zoom out, 4 = pan
	private int mode = 1;
	private float zoomRatio;
	private double lastDistance;
	private float translateX;
	private float translateY;
	private float scale;
	private float minScale;
	private float midX;
	private float midY;
	private float imageWidth;
	private float imageHeight;
	private float dx;
	private float dy;
	
	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Midpoint of the first two pointers, used by drawClamped as the fixed point of the zoom.
	 */
	private void computeMidpoint(MotionEvent event){
		float x1 = event.getX(0);
		float y1 = event.getY(0);
		float x2 = event.getX(1);
		float y2 = event.getY(1);
		midX = (x1 + x2) / 2;
		midY = (y1 + y2) / 2;
	}
	
	/**
	 * Euclidean distance between the first two pointers; the ratio of successive values is the
	 * pinch zoom factor.
	 */
	private double spacing(MotionEvent event){
		float x = Math.abs(event.getX(0) - event.getX(1));
		float y = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Uses the smaller view/bitmap ratio so the whole bitmap is visible, e.g. view 1080x1920 and
	 * bitmap 2160x1080 give 0.5 against 1.78, so scale 0.5, a 1080x540 image and dy = (1920-540)/2
	 * = 690.
	 */
	private void drawFit(Canvas canvas){
		if(bitmap != null){
			matrix.reset();
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// A bitmap that fits entirely is shown at its own size, centred, and that size becomes
			// the zoom-out limit.
			if(bitmapWidth <= viewWidth && bitmapHeight <= viewHeight){
				float dx = (viewWidth - bitmap.getWidth()) / 2f;
				float dy = (viewHeight - bitmap.getHeight()) / 2f;
				matrix.postTranslate(dx, dy);
				translateX = dx;
				translateY = dy;
				minScale = 1f;
				scale = 1f;
				imageWidth = bitmapWidth;
				imageHeight = bitmapHeight;
			}
			else if(viewWidth / (bitmapWidth * 1f) < viewHeight / (bitmapHeight * 1f)){
				float scale = viewWidth / (bitmapWidth * 1f);
				matrix.postScale(scale, scale);
				float dx = 0;
				float dy = (viewHeight - (bitmapHeight * scale)) / 2f;
				matrix.postTranslate(dx, dy);
				translateY = dy;
				minScale = scale;
				this.scale = scale;
			}
			else{
				float scale = viewHeight / (bitmapHeight * 1f);
				matrix.postScale(scale, scale);
				float dx = (viewWidth - (bitmapWidth * scale)) / 2f;
				float dy = 0;
				matrix.postTranslate(dx, dy);
				translateX = dx;
				minScale = scale;
				this.scale = scale;
			}
			// minScale equals the current scale here, so these hold the displayed size that the
			// pan and zoom limits compare against.
			imageWidth = bitmapWidth * minScale;
			imageHeight = bitmapHeight * minScale;
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}
	
	/**
	 * Adds the pan delta computed in onTouchEvent to the stored translation and redraws at the
	 * current scale.
	 */
	private void drawPanned(Canvas canvas){
		if (bitmap == null)
			return;
		matrix.reset();
		float x = translateX + dx;
		float y = translateY + dy;
		matrix.postScale(scale, scale);
		matrix.postTranslate(x, y);
		translateX = x;
		translateY = y;
		canvas.drawBitmap(bitmap, matrix, null);
	}
	
	private void drawClamped(Canvas canvas){
		if (bitmap == null)
			return;
		matrix.reset();
		matrix.postScale(scale, scale);
		float scaleWidth = bitmap.getWidth() * scale;
		float scaleHeight = bitmap.getHeight() * scale;
		// An axis narrower than the view is centred; otherwise the translation is scaled about the
		// pinch midpoint so the point under it stays put, e.g. translateX -100, zoomRatio 1.5,
		// midX 400 gives -150 - 200 = -350.
		float x = imageWidth < viewWidth ? (viewWidth - scaleWidth) / 2f : translateX * zoomRatio + midX * (1 - zoomRatio);
		float y = imageHeight < viewHeight ? (viewHeight - scaleHeight) / 2f : translateY * zoomRatio + midY * (1 - zoomRatio);
		// When the image covers the axis, the edges are clamped so no gap shows: the left edge
		// stays at or left of 0 and the right edge at or right of viewWidth.
		if(imageWidth >= viewWidth){
			if(x > 0) 
				x = 0;
			else if(viewWidth - x > scaleWidth)
				x = viewWidth - scaleWidth;
		}
		if(imageHeight >= viewHeight){
			if(y > 0)
				y = 0;
			else if(viewHeight - y > scaleHeight)
				y = viewHeight - scaleHeight;
		}
		matrix.postTranslate(x, y);
		translateX = x;
		translateY = y;
		// The new displayed size feeds the next clamp and the single-finger pan limits.
		imageWidth = scaleWidth;
		imageHeight = scaleHeight;	
		canvas.drawBitmap(bitmap, matrix, null);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		switch(mode){
		case 1:
			drawFit(canvas);
			break;
		case 2:
		case 3:
			drawClamped(canvas);
			return;
		case 4:
			drawPanned(canvas);
			return;
		}
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, null);
		}
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Sizes are refreshed only when the bounds change.
		if (changed) {
			viewWidth = getWidth();
			viewHeight = getHeight();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		// Clearing the last point makes the next single-finger move start with a zero delta
		// instead of jumping.
		case MotionEvent.ACTION_UP:
			lastX = -1;
			lastY = -1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Baseline distance for the pinch ratio, taken when the second finger lands.
			if(event.getPointerCount() == 2){
				lastDistance = spacing(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When one of two fingers lifts, panning restarts from the remaining finger's next
			// position.
			if(event.getPointerCount() == 2){
				lastX = -1;
				lastY = -1;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1) {
				float x = event.getX();
				float y = event.getY();
				if (lastX == -1 && lastY == -1) {
					lastX = x;
					lastY = y;
				}
				mode = 4;
				 dx = x - lastX;
				 dy = y - lastY;
				// A move on an axis is cancelled if it would pull the left/top edge inside the
				// view or the right/bottom edge past it; a centred image smaller than the view
				// therefore does not move.
				if (translateX + dx > 0) {
					dx = 0;
				} else if (viewWidth - (translateX + dx) > imageWidth) {
					dx = 0;
				}
				if (translateY + dy > 0) {
					dy = 0;
				} else if (viewHeight - (translateY + dy) > imageHeight) {
					dy = 0;
				}
				invalidate();
				lastX = x;
				lastY = y;
			}
			else if (event.getPointerCount() == 2) {
				computeMidpoint(event);
				double distance = spacing(event);
				// Growing finger distance selects zoom in (mode 2), otherwise zoom out (mode 3).
				if (distance > lastDistance) {
					mode = 2;
				}
				else {
					mode = 3;
				}
				// No zoom step is taken when the scale already sits at the limit in the pinch
				// direction.
				if ((mode == 2 && scale < minScale * 4) || (mode == 3 && scale > minScale)) {
					zoomRatio = (float) (distance / lastDistance);
					float lastScale = scale;
					scale *= zoomRatio;
					if (scale > 4 * minScale) {
						scale = 4 * minScale;
					} else if (scale < minScale) {
						scale = minScale;
					}
					// zoomRatio is recomputed from the clamped change so drawClamped moves the
					// translation consistently, e.g. minScale 0.5, scale 1.8 and ratio 1.25 give
					// 2.25, clamped to 2.0, so zoomRatio becomes about 1.11.
					zoomRatio = scale / lastScale;
					invalidate();
					// The baseline advances only when a zoom step was applied.
					lastDistance = distance;
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * A null bitmap is ignored and the previous one stays; a new bitmap is drawn with the current
	 * mode and scale.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;
		this.bitmap = bitmap;
		invalidate();
	}
	
}
