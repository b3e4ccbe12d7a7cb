/*
 * BaseActivity subclass that locks portrait orientation, draws content under a transparent or
 * translucent status bar, and applies ScreenUtils screen mode 2 in onCreate. It keeps
 * AppConfig.screenWidth and screenHeight in step with the display on configuration changes or on
 * request, notifying UiNotices each time, and hides the soft keyboard when paused or when a
 * subclass asks.
 */
package com.telteria.exam.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import storage.UiNotices;
import storage.ScreenUtils;

import config.AppConfig;

public class LemonBaseActivity extends BaseActivity {

    private void applyImmersiveWindow() {
        Window window = getWindow();
        // On Lollipop and later it clears the translucent flag, lays content out under the status
        // bar with dark icons, and lets the window draw a transparent bar background; older
        // versions set FLAG_TRANSLUCENT_STATUS instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//L+版本
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            WindowManager.LayoutParams localLayoutParams = window.getAttributes();
            // ORed into the existing flags so the other window flags are kept.
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
            window.setAttributes(localLayoutParams);
        }
    }

    /**
     * The window token comes from the focused view, so this does nothing when no view has focus.
     */
    protected void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 关闭软键盘
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Reads the default display's current pixel size, so the values follow the orientation now in
     * effect: a 1080x1920 screen held in portrait gives width 1080 and height 1920. UiNotices is
     * told after both values are stored.
     */
    public void updateScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        AppConfig.screenWidth = displaymetrics.widthPixels;
        AppConfig.screenHeight = displaymetrics.heightPixels;

        UiNotices.getInstance().onScreenSizeChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested after super.onCreate, so every subclass opens in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        applyImmersiveWindow();

        ScreenUtils.applyScreenMode(this, 2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideSoftInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
