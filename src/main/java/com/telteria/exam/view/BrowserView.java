/*
 * Shows web pages in a full-window dialog around a WebViewHolder that initView creates and
 * configures. show() marks the next load as a fresh start, opens the dialog and loads the url,
 * mapping relative paths into the app's assets. The inner client keeps clearHistoryOnLoad true
 * until that page finishes, wiping history meanwhile, and the back handlers read the same flag.
 * The client also hands weixin and alipay scheme links to other apps and adds a Referer for
 * wx.tenpay.com pages.
 */
package com.telteria.exam.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telteria.exam.App;
import com.telteria.exam.R;
import com.telteria.exam.base.BaseActivity;
import com.telteria.exam.common.ui.BaseDialog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import web.view.WebViewHolder;

public class BrowserView extends BaseDialog {
    private BaseActivity mActivity;
    private WebViewHolder mWebView;
    private SimpleWebViewClient mSimpleWebViewClient;

    public BrowserView(Context context, BrowserCallback callback) {
        super(context, R.style.myWebviewTheme);
        // The context is cast without a check, so it must be a BaseActivity or construction throws
        // ClassCastException.
        mActivity = (BaseActivity) context;
        setCanceledOnTouchOutside(false);
        initView(callback);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Clearing translucent status and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets
        // setStatusBarColor(0) make the bar transparent; content is laid out behind it with dark
        // status icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0);
        // Must follow initView, which creates mWebView; the layout is set afterwards so the window
        // fills the screen.
        setContentView(mWebView.getView());
        Window w = getWindow();
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void setPageCache(WebSettings webSettings){
        try {
            // setPageCacheCapacity is looked up reflectively; where WebSettings lacks it, the
            // exception is swallowed and the default capacity stays.
            Method m = WebSettings.class.getMethod("setPageCacheCapacity", int.class);
            m.invoke(webSettings, 5);
        } catch (Exception e) {
        }
    }

    public BrowserView(Context context, BrowserCallback callback, int style) {
        super(context, R.style.transparent_dialog);
        mActivity = (BaseActivity) context;
        setCanceledOnTouchOutside(false);
        initView(callback);
        // Style 1 matches the first constructor, style 2 drops the light status bar flag so icons
        // stay light, and any other value hides status and navigation bars in sticky immersive
        // mode.
        if (style == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0);
        } else if (style == 2) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0);
        }else{
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        setContentView(mWebView.getView());
        Window w = getWindow();
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * After release the field is null, so show and back handling would then throw and getWebView
     * returns null.
     */
    public void destroy() {
        if (mWebView != null) {
            mWebView.release();
            mWebView = null;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Log.w("BrowserView", "BrowserView dismiss:" + this);
    }

    public BaseActivity getActivity() {
        return mActivity;
    }

    public WebViewHolder getWebView() {
        return mWebView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initView(BrowserCallback callback) {
        mWebView = new WebViewHolder(mActivity, null, null, null, null, null);
        mSimpleWebViewClient = new SimpleWebViewClient();
        // The client is installed before any load so its history flag governs the first page.
        mWebView.setWebViewClient(mSimpleWebViewClient);
        final WebSettings webSettings = mWebView.getSettings();
        setPageCache(webSettings);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        String dir = App.getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(dir);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.getAllowFileAccessFromFileURLs();
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setBlockNetworkImage(false);
        mWebView.setBackground(0);
        // The callback first gets a reference to this dialog, then page scripts can reach it as
        // androidCallbackAction.
        if (callback != null) {
            callback.attachBrowser(this);
            mWebView.addJsInterface(callback, "androidCallbackAction");
        }
    }

    @Override
    public void onBackPressed() {
        // While clearHistoryOnLoad is set, or there is no page history, back runs the dialog's
        // default back handling; otherwise it steps back one page.
        if (mSimpleWebViewClient.clearHistoryOnLoad || !mWebView.canGoBack()) {
            super.onBackPressed();
        } else {
            mWebView.goBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: it goes back a page when allowed, else defers to
        // onBackPressed; other keys get default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else if (!mSimpleWebViewClient.clearHistoryOnLoad && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            onBackPressed();
        }
        return true;
    }

    public void show(String url, VIEW_STYLE style, int windowAnimations, int gravity) {
        // Set before loading so doUpdateVisitedHistory wipes the history until onPageFinished
        // clears the flag, leaving the new page as the only entry.
        mSimpleWebViewClient.clearHistoryOnLoad = true;
        mWebView.clearView();
        windowAnimations = R.style.BrowerAnimation;
        getWindow().getAttributes().windowAnimations = windowAnimations;
        show();
        if (url != null && !url.isEmpty() && !url.startsWith("file:///")) {
            url = "file:///android_asset" + url;
        }
        mWebView.loadUrl(url);
        Log.w("BrowserView", "BrowserView show:" + this);
    }

    public enum VIEW_STYLE {
        BS_FULLSCREEN, BS_CENTER, BS_BOTTOM
    }

    private class SimpleWebViewClient extends WebViewClient {
        public boolean clearHistoryOnLoad = false;

        /**
         * One-shot flag for the 4.4.3/4.4.4 redirect below; it is never set back to true, so that
         * path runs once per dialog.
         */
        boolean wxPayDataPending = true;

        public SimpleWebViewClient() {
        }

        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (clearHistoryOnLoad) {
                BrowserView.this.mWebView.clearHistory();
            }
        }

        public void onPageFinished(WebView view, String url) {
            if (clearHistoryOnLoad) {
                clearHistoryOnLoad = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Cancels the load on any certificate error rather than proceeding.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();
                // On API 21 and up the request is reduced to its url string and routed through the
                // string overload.
                return shouldOverrideUrlLoading(view, url);
            } else {
                String url = request.toString();
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Returning true means the WebView does not load the url itself; false lets it load
         * normally.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("weixin://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mActivity, "该手机没有安装微信", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mActivity.startActivity(intent);
                } catch (Exception e) {

                }
                return true;
            }
            // On releases 4.4.3 and 4.4.4 the first such url is reached by a script redirect in a
            // page based at wxpay.wxutil.com, then false is returned; elsewhere it is reloaded
            // with that host as Referer and consumed.
            if (url.contains("wx.tenpay.com")) {
                String sdkVersion = Build.VERSION.RELEASE;
                if ("4.4.3".equals(sdkVersion) || "4.4.4".equals(sdkVersion)) {
                    if (this.wxPayDataPending) {
                        view.loadDataWithBaseURL("http://wxpay.wxutil.com", "<script>window.location.href=\"" + url + "\";</script>", "text/html", "utf-8", null);
                        this.wxPayDataPending = false;
                    }
                } else {
                    Map<String, String> extraHeaders = new HashMap<String, String>(1);
                    extraHeaders.put("Referer", "http://wxpay.wxutil.com");
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
            }
            return false;
        }
    }
}
