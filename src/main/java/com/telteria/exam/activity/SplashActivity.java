/*
 * Entry screen that decides between first-run consent and a timed hand-off to MainActivity. When
 * isFirstAgree is 0 it shows startPage.html in a full-screen BrowserView; the bridge's goback
 * records consent, starts the app, opens MainActivity and finishes the splash 200 ms later.
 * Otherwise it opens MainActivity after 2 s. It also creates the shared "userInfo" preferences
 * that MainActivity reads through the static prefs field.
 */
package com.telteria.exam.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.telteria.exam.App;
import com.telteria.exam.base.BaseActivity;
import com.telteria.exam.thread.ThreadManager;
import com.telteria.exam.view.BrowserView;
import com.telteria.exam.view.ExamWebJsBridge;

import app.login.LoginHelper;

public class SplashActivity extends BaseActivity {
    /**
     * Created once in onCreate and kept for the life of the process; it stays null until a
     * SplashActivity has been created.
     */
    public static SharedPreferences prefs;
    private Handler handler;

    private void showStartPage(){
        // The bridge's close finishes the splash without opening MainActivity; goback runs the
        // consent path below.
        ExamWebJsBridge examWebJsBridge = new ExamWebJsBridge(1) {
            @Override
            @JavascriptInterface
            public void close(){
                super.close();
                SplashActivity.this.finish();
            }

            @Override
            @JavascriptInterface
            public void goback(){
                super.goback();
                // 一键登录
                LoginHelper.prepareOneKeyLogin();
                // 第一次同意标志
                SharedPreferences.Editor editor = prefs.edit();
                // A value of 1 sends later launches down the timed path in onCreate; apply writes
                // it asynchronously.
                editor.putInt("isFirstAgree", 1);
                editor.apply();
                // 初始化
                App.getInstance().startup();

                // 跳转主页面
                Intent intent = new Intent(SplashActivity.this.getApplicationContext(), MainActivity.class);
                SplashActivity.this.startActivity(intent);
                // 延迟200毫秒后关闭当前activity
                ThreadManager.postMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.finish();
                    }
                }, 200);
            }
        };


        // An empty back handler keeps the start page from being dismissed with the back key.
        BrowserView browserView = new BrowserView(this, examWebJsBridge) {
            @Override
            public void onBackPressed() {
            }
        };
        browserView.show("/html/startPage.html",  BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置屏幕为竖屏模式。
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(prefs == null){
            prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        }
        int isFirstAgree = prefs.getInt("isFirstAgree", 0);

        if(isFirstAgree == 0) {
            showStartPage();
        } else {
            // When the activity is not the root of its task, the app is already running beneath
            // it, so the splash just closes instead of opening a second MainActivity.
            if (!isTaskRoot()) {
                finish();
                return;
            }

            // Kept in a field so onDestroy can cancel the delayed start.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //从闪屏界面跳转到首界面
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
            // 一键登录
            LoginHelper.prepareOneKeyLogin();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash screen before the 2 seconds cancels the move on to the main screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
