/*
 * Scroll view that reports scroll offsets, touch-downs and the end of scrolling to one
 * ScrollListener, and swaps in a DurationScroller by reflection so scroll durations can be scaled.
 * Interception lets mostly horizontal drags, and vertical drags under 8 dp, stay with child views.
 * End of scrolling is found by polling: touch up or cancel posts the current scrollY, and the
 * handler re-posts until a posted value equals the current one.
 */
package com.telteria.exam.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import storage.DensityUtil;
import storage.DurationScroller;
import storage.Logger;

import java.lang.reflect.Field;

public class ObservableScrollView extends ScrollView {

    private DurationScroller scroller;
    private ScrollListener callbacks;
    private float totalDx;
    private float totalDy;
    private float lastX;
    private float lastY;
    // Re-checks the scroll position until it stops changing, then reports idle.
    private Handler scrollHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what carries scrollY from when it was posted, so a match means no movement for
            // one interval; e.g. up at 300, still 340 after 5 ms, 340 again 20 ms later, then
            // idle.
            if (msg.what == ObservableScrollView.this.getScrollY()) {
                if (ObservableScrollView.this.callbacks != null)
                    ObservableScrollView.this.callbacks.onScrollIdle();
            } else {
                ObservableScrollView.this.scrollHandler.sendMessageDelayed(ObservableScrollView.this.scrollHandler.obtainMessage(ObservableScrollView.this.getScrollY()), 20L);
            }
        }
    };

    private void initScroller() {
        try {
            // setScrollDurationFactor depends on this reflection having succeeded, since scroller
            // stays null otherwise.
            Field field = ScrollView.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            this.scroller = new DurationScroller(getContext());
            field.set(this, this.scroller);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Widens the protected method to public so other classes can read the content height.
     */
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.totalDx = 0;
                this.totalDy = 0;
                this.lastX = ev.getX();
                this.lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = ev.getX();
                float curY = ev.getY();
                this.totalDx += Math.abs(curX - this.lastX);
                this.totalDy += Math.abs(curY - this.lastY);
                this.lastX = curX;
                this.lastY = curY;
                // Distances add up from ACTION_DOWN: moving 20 px sideways and 10 px down leaves
                // the gesture to children, as does any vertical total under 8 dp.
                if (this.totalDx > this.totalDy || this.totalDy < DensityUtil.dpToPx(getContext(), 8.0F))
                    return false;
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.callbacks != null) {
            this.callbacks.onScrolled(t);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // With no listener set, touch events are not tracked and no idle polling starts.
        if (this.callbacks != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (this.callbacks != null)
                        this.callbacks.onTouchDown();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (this.callbacks != null) {
                        // First check after 5 ms, then every 20 ms while the position still
                        // changes.
                        this.scrollHandler.sendMessageDelayed(this.scrollHandler.obtainMessage(getScrollY()), 5L);
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setCallbacks(ScrollListener callbacks) {
        this.callbacks = callbacks;
    }

    public void setScrollDurationFactor(double factor) {
        scroller.setScrollDurationFactor(factor);
    }

    public static abstract interface ScrollListener {
        public abstract void onScrollIdle();

        public abstract void onScrolled(int scrollY);

        public abstract void onTouchDown();
    }
}
