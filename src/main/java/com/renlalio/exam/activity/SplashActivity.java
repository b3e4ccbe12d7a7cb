/*
 * Launch screen that shows the agreement page until the user accepts it; once accepted, it opens
 * MainActivity after two seconds. It also creates the static "userInfo" preferences that
 * MainActivity reads.
 */
package com.renlalio.exam.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.renlalio.exam.JuziApp;
import com.renlalio.exam.base.BaseActivity;
import com.renlalio.exam.data.AgreementHelper;
import com.renlalio.exam.thread.ThreadManager;
import com.renlalio.exam.view.BrowserView;
import com.renlalio.exam.view.DialogPage;

/**
 * 启动Activity
 */

public class SplashActivity extends BaseActivity {

    /**
     * Created once in onCreate and shared with MainActivity, which reads it without a null check.
     */
    public static SharedPreferences preferences;

    private void showAgreementPage() {
        // close finishes the splash without recording anything. goback records acceptance,
        // initialises the app, starts MainActivity and finishes this screen 200 ms later.
        DialogPage page = new DialogPage(1) {
            @Override
            @JavascriptInterface
            public void close() {
                super.close();
                SplashActivity.this.finish();
            }

            @Override
            @JavascriptInterface
            public void goback() {
                super.goback();
                AgreementHelper.initialize();
                SharedPreferences.Editor editor = preferences.edit();
                // Setting isFirstAgree to 1 makes later launches skip the agreement page.
                editor.putInt("isFirstAgree", 1);
                editor.apply();

                JuziApp.getInstance().initAfterAgreement();
                Intent intent = new Intent(SplashActivity.this.getApplicationContext(), MainActivity.class);
                SplashActivity.this.startActivity(intent);
                ThreadManager.postOnUiDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.finish();
                    }
                }, 200);
            }
        };
        // The empty override keeps the back key from dismissing the agreement page.
        BrowserView bv = new BrowserView(this, page) {
            @Override
            public void onBackPressed() {
            }
        };

        bv.show("/html/startPage.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (preferences == null)
            preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        if (preferences.getInt("isFirstAgree", 0) == 0) {
            showAgreementPage();
        } else {
            // An extra instance launched on top of an existing task closes at once instead of
            // opening a second MainActivity.
            if (!isTaskRoot()) {
                finish();
                return;
            }
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }

            }, 2000);
            // This runs right away, before the two-second delayed start of MainActivity.
            AgreementHelper.initialize();

        }
    }


}
