/*
 * Wraps a WebView subclass that turns touches into listener callbacks and tracks scrolling through
 * a Handler. A touch-down records the position and scroll offset; moves are tested for horizontal
 * swipes using the mode from SettingsManager. A touch-up reports whether the page scrolled up or
 * down since the down, then polls until scrolling settles. A separate self-repeating message
 * reports whenever the page is at the top. Most public methods forward to the WebView and return
 * early or a fallback once release ran or the view was destroyed.
 */
package web.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteria.exam.thread.ThreadManager;

import app.settings.SettingsManager;
import storage.DensityUtil;
import storage.Logger;

import config.AppConfig;
import listener.PressListener;
import listener.ScrollListener;
import listener.TouchListener;
import listener.TouchPositionListener;

public class WebViewHolder {
    private WebView webView;

    /**
     * Set by the WebView's destroy override, so destroying the view obtained from getView also
     * disables this holder.
     */
    private boolean destroyed = false;

    private ScrollListener listener;

    private TouchListener touchListener;
    private PressListener pressListener;

    private View.OnLongClickListener longClickListener;

    /**
     * Offset at the last touch-down, which notifyScrollChange compares against after the lift.
     */
    private float touchStartScrollY;

    private int textZoom = 100;

    public WebViewHolder(Context context,
                         ScrollListener listener, View.OnLongClickListener longClickListener,
                         TouchPositionListener touchPositionListener, TouchListener touchListener, PressListener pressListener) {
        this.listener = listener;
        this.longClickListener = longClickListener;
        this.touchListener = touchListener;
        this.pressListener = pressListener;
        this.destroyed = false;

        // prevX/prevY hold the previous event for tap detection, downX/downY the down point for
        // swipe distance, and downTime feeds the long-hold check.
        webView = new WebView(context) {
            private float prevX, prevY;
            private float downX, downY;
            private boolean isTap;
            private long downTime;

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Other actions, including the synthetic CANCEL sent by the swipe handlers, go
                // straight to WebView.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return handleDown(ev);
                    case MotionEvent.ACTION_MOVE:
                        return handleMove(ev);
                    case MotionEvent.ACTION_UP:
                        return handleUp(ev);
                }
                return super.onTouchEvent(ev);
            }

            @Override
            public void destroy() {
                super.destroy();
                destroyed = true;
            }

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                Logger.logInfo("onScrollChanged", "onScrollChanged --- t == " + t);
            }

            private boolean handleDown(MotionEvent ev) {
                if (null != pressListener) {
                    pressListener.onPress();
                }
                prevX = ev.getX();
                prevY = ev.getY();
                isTap = true;
                downTime = System.currentTimeMillis();
                touchStartScrollY = webView.getScrollY();

                // The position listener gets view-relative x but screen-relative y: a touch 50 px
                // down in a view whose top is at 200 px reports y 250.
                int[] locations = new int[2];
                webView.getLocationOnScreen(locations);
                if (null != touchPositionListener) {
                    touchPositionListener.onTouch(ev.getX(), ev.getY() + locations[1]);
                }

                downX = ev.getX();
                downY = ev.getY();
                if (null != touchListener) {
                    touchListener.onTouchDown(downX, downY);
                }
                SettingsManager.getInstance().reset();
                return super.onTouchEvent(ev);
            }

            private boolean handleMove(MotionEvent ev) {
                float curX = ev.getX();
                float curY = ev.getY();

                // True when the finger stayed within 5dp on that axis.
                boolean stillOnX = Math.abs(prevX - curX) < DensityUtil.dp(webView.getContext(), 5.0F);
                boolean stillOnY = Math.abs(prevY - curY) < DensityUtil.dp(webView.getContext(), 5.0F);
                // Once one step exceeds 5dp on either axis, isTap stays false for the rest of the
                // gesture, because !isTap alone makes this true. Steps are measured between
                // consecutive events, not from the down point.
                boolean isTraceFinger = !isTap || (!stillOnX || !stillOnY);

                isTap = !isTraceFinger;
                prevX = curX;
                prevY = curY;

                float xDistance = curX - downX;
                float yDistance = curY - downY;

                int activeMode = SettingsManager.getInstance().getMode();

                // mode 2: swipe anywhere, mode 1: swipe from the screen edges
                if (activeMode == 2) {
                    // Needs rightward travel from the down point past the threshold and larger
                    // than the vertical travel: with a threshold of 100 px, dx 150 and dy 40
                    // qualify, but dx 150 and dy 160 do not. A left swipe also needs canSwipe().
                    if (xDistance > 0
                            && Math.abs(xDistance) > AppConfig.swipeThreshold
                            && Math.abs(xDistance) > Math.abs(yDistance)) {
                        handleSwipeRight(ev);
                        // Returning true keeps the move from WebView. Each later move past the
                        // threshold fires the callback again with the larger distance.
                        return true;
                    } else if (xDistance < 0
                            && Math.abs(xDistance) > AppConfig.swipeThreshold
                            && Math.abs(xDistance) > Math.abs(yDistance)) {
                        if (null != touchListener && touchListener.canSwipe()) {
                            handleSwipeLeft(ev);
                            return true;
                        }
                    }
                } else if (activeMode == 1) {
                    // Edge mode ignores direction and vertical travel: a start within edgeWidth of
                    // the left edge makes a right swipe, and one near the right edge makes a left
                    // swipe.
                    if (downX < AppConfig.edgeWidth && Math.abs(xDistance) > AppConfig.swipeThreshold) {
                        handleSwipeRight(ev);
                        return true;
                    } else if ((webView.getWidth() - downX) < AppConfig.edgeWidth && Math.abs(xDistance) > AppConfig.swipeThreshold) {
                        if (null != touchListener && touchListener.canSwipe()) {
                            handleSwipeLeft(ev);
                            return true;
                        }
                    }
                }
                return super.onTouchEvent(ev);
            }

            private boolean handleUp(MotionEvent ev) {
                long upTime = System.currentTimeMillis();

                // The 30 ms delay lets the scroll that follows the lift move before the direction
                // is judged; the idle poll starts after 10 ms.
                ThreadManager.postDelayed(new Runnable() {
                    public void run() {
                        notifyScrollChange();
                    }
                }, 30L);

                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1000), 10);

                if (null != touchListener) {
                    touchListener.onTouchUp(ev.getX(), ev.getY());
                }
                downX = 0;

                // A touch that stayed a tap and was held at least 1000 ms has its UP consumed
                // here, so WebView never receives it.
                if (isTap && upTime - downTime >= 1000) {
                    isTap = false;
                    return true;
                }
                isTap = false;
                return super.onTouchEvent(ev);
            }

            // Reports the distance, then feeds WebView a cancel copy of the event, keeping the
            // pointer-index bits, so its own handling of this gesture stops. The copy comes from
            // obtain's pool and is recycled.
            private void handleSwipeRight(MotionEvent ev) {
                if (null != touchListener) {
                    touchListener.onSwipeRight(Math.abs(ev.getX() - downX));
                }
                MotionEvent motionEventCancel = MotionEvent.obtain(ev);
                motionEventCancel.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                onTouchEvent(motionEventCancel);
                motionEventCancel.recycle();
            }

            private void handleSwipeLeft(MotionEvent ev) {
                if (null != touchListener) {
                    touchListener.onSwipeLeft(Math.abs(ev.getX() - downX));
                }
                MotionEvent motionEventCancel = MotionEvent.obtain(ev);
                motionEventCancel.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                onTouchEvent(motionEventCancel);
                motionEventCancel.recycle();
            }


        };
        webView.setOnLongClickListener(longClickListener);

        webView.setAlwaysDrawnWithCacheEnabled(true);
        webView.setAnimationCacheEnabled(true);
        webView.setScrollbarFadingEnabled(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Starts the top-check loop, which reschedules itself until release removes it.
        scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1001), 200);
    }

    /**
     * Bound to the Looper of the constructing thread. Field initializers run before the
     * constructor body, so this handler exists when the constructor posts to it.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null == webView || destroyed) {
                return;
            }

            // Two equal readings in a row fire onScrollIdle, so readings 400, 430, 445, 445 fire
            // it on the fourth poll. lastScrollY carries over between gestures and starts at 0, so
            // a first reading that matches it fires at once.
            if (msg.what == 1000) {
                int lastPos = webView.getScrollY();
                if (lastScrollY != lastPos) {
                    lastScrollY = lastPos;
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1000), 10);
                } else {
                    if (null != listener) {
                        listener.onScrollIdle();
                    }
                }
            } else if (msg.what == 1001) {
                // periodically check whether the page is scrolled to the top
                int location = webView.getScrollY();
                // Fires every 200 ms for as long as the page stays at the top, not once on
                // arrival.
                if (location == 0) {
                    if (null != listener) {
                        listener.onScrollTop();
                    }
                }

                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1001), 200);
            }
        }
    };

    private int lastScrollY;

    /**
     * With the offset at 200 on touch-down, 260 now gives onScrollDown and 140 gives onScrollUp;
     * an equal offset returns false. The guard matters because the delayed call can arrive after
     * release.
     */
    private boolean notifyScrollChange() {
        if (null == webView || destroyed) {
            return false;
        }
        float scrollY = webView.getScrollY();
        if (scrollY > touchStartScrollY) {
            if (null != listener) {
                listener.onScrollDown();
            }
            return true;
        } else if (scrollY < touchStartScrollY) {
            if (null != listener) {
                listener.onScrollUp();
            }
            return true;
        }
        return false;
    }

    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object jsInterface, String name) {
        if (null == webView || destroyed) {
            return;
        }
        webView.addJavascriptInterface(jsInterface, name);
    }

    public boolean canGoBack() {
        if (null == webView || destroyed) {
            return false;
        }
        return webView.canGoBack();
    }

    public void clearHistory() {
        if (null == webView || destroyed) {
            return;
        }
        webView.clearHistory();
    }

    public void clearView() {
        if (null == webView || destroyed) {
            return;
        }
        webView.clearView();
    }

    /**
     * Clearing the handler stops both polling loops; the 30 ms task posted through ThreadManager
     * stays queued and depends on notifyScrollChange's guard. getView returns null afterwards.
     */
    public void release() {
        if (null == webView || destroyed) {
            return;
        }
        listener = null;
        scrollHandler.removeCallbacksAndMessages(null);
        webView.destroy();
        webView = null;
    }

    /**
     * param2 goes in as raw script text, so a string needs its own quotes: ("show", 3, "'ok'")
     * runs show(3,'ok'). The posted task reads webView again when it runs, and anything it throws
     * is swallowed.
     */
    public void callJavascript(String jsMethod, int param1, String param2) {
        if (null == webView || destroyed) {
            return;
        }
        ThreadManager.post(new Runnable() {
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(jsMethod + "(" + param1 + "," + param2 + ")", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Logger.logDebug("evaluateCallbackJavascript", "Received:" + s.toString());
                            }
                        });
                    } else {
                        webView.loadUrl("javascript:" + jsMethod + "(" + param1 + "," + param2 + ")");
                    }
                } catch (Throwable ignore) {
                }
            }
        });
    }

    public String getUrl() {
        if (null == webView || destroyed) {
            return "";
        }
        return webView.getOriginalUrl();
    }

    /**
     * Returns null after release, so callers must check.
     */
    public WebSettings getSettings() {
        if (null == webView || destroyed) {
            return null;
        }
        return webView.getSettings();
    }

    public View getView() {
        return webView;
    }

    public void goBack() {
        if (null == webView || destroyed) {
            return;
        }
        webView.goBack();
    }

    public void loadUrl(String url) {
        if (null == webView || destroyed) {
            return;
        }
        webView.loadUrl(url);
        webView.getSettings().setTextZoom(textZoom);
    }

    public void setBackground(int color) {
        if (null == webView || destroyed) {
            return;
        }
        webView.setBackgroundColor(color);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        if (null == webView || destroyed) {
            return;
        }
        webView.setWebViewClient(webViewClient);
    }
}
