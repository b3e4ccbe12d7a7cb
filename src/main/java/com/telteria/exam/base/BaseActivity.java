/*
 * Base for the app's activities that tracks the foreground activity in the static currentActivity.
 * It is set in onResume and onPostResume, and cleared in onDestroy only if it still points at this
 * instance, so an activity resumed in between keeps its place. Most overrides just call through to
 * Activity; onRestart logs, and onRestoreInstanceState logs and swallows exceptions from restoring
 * state.
 */
package com.telteria.exam.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import storage.Logger;

/**
 * Activity基类
 */
public abstract class BaseActivity extends Activity {
    public enum VIEW_STATE {UNKNOWN, START, RESUME, PAUSE, STOP}

    /**
     * The most recently resumed BaseActivity, or null when it has been destroyed with no other
     * resumed since.
     */
    public static BaseActivity currentActivity;

    /**
     * Activity所在的类名
     */
    protected String className = this.getClass().getSimpleName();
    /**
     * Tag for the onRestart log.
     */
    private String logTag = "lemon";

    public BaseActivity() {
        VIEW_STATE viewState = VIEW_STATE.UNKNOWN;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        // 离开时将当前页面置为空
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VIEW_STATE viewState = VIEW_STATE.PAUSE;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs after onResume, so it sets currentActivity again once resuming has
        // fully finished.
        VIEW_STATE viewState = VIEW_STATE.RESUME;
        // 设置当前
        currentActivity = this;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        VIEW_STATE viewState = VIEW_STATE.START;
        Logger.logInfo(logTag, String.format("%s.onRestart()", className));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception from the framework restore, IllegalArgumentException or otherwise, is
        // logged and swallowed, so restoring stops at the failure and the activity goes on.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VIEW_STATE viewState = VIEW_STATE.RESUME;
        // 设置当前
        currentActivity = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        VIEW_STATE viewState = VIEW_STATE.START;
    }

    @Override
    protected void onStop() {
        super.onStop();
        VIEW_STATE viewState = VIEW_STATE.STOP;
    }
}
