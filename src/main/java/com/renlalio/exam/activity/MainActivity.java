/*
 * Runs the main screen, which holds two content views: the exam pager and the "my" page. The tab
 * listener, which is driven through TouchHandler, shows one of them and hides the other. onCreate
 * inflates the layout and runs initSetup (settings listener, delayed update check, views,
 * broadcast receiver), then at most once per calendar day may open a fullscreen dialog page chosen
 * by the saved tab and the ExpireStore entries. The two page controllers are static, so
 * refreshPages can run without an instance; onDestroy nulls them and tears down threads, tasks and
 * the receiver. SplashActivity.preferences must already be set before onCreate runs.
 */
package com.renlalio.exam.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebIconDatabase;
import android.widget.Toast;

import com.renlalio.exam.JuziApp;
import com.renlalio.exam.R;
import com.renlalio.exam.base.LemonBaseActivity;
import com.renlalio.exam.config.AppConfig;
import com.renlalio.exam.common.ui.TabBar;
import com.renlalio.exam.common.ui.TabViewPager;
import com.renlalio.exam.result.ActivityResultHandler;
import com.renlalio.exam.data.ExpireStore;
import com.renlalio.exam.listener.SettingsListener;
import com.renlalio.exam.listener.TabSelectListener;
import com.renlalio.exam.thread.ThreadManager;
import com.renlalio.exam.update.UpdateChecker;
import com.renlalio.exam.update.UpdateTask;
import com.renlalio.exam.utils.ConfigWrapper;
import com.renlalio.exam.utils.PermissionHelper;
import com.renlalio.exam.utils.Logger;
import com.renlalio.exam.utils.ScreenUtils;
import com.renlalio.exam.utils.TaskManager;
import com.renlalio.exam.view.BrowserView;
import com.renlalio.exam.view.DialogPage;
import com.renlalio.exam.view.MyPageView;
import com.renlalio.exam.view.TabPagerController;
import com.renlalio.exam.view.TouchHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 主页面
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class MainActivity extends LemonBaseActivity implements SettingsListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Currently visible content view; it starts as R.id.home and the tab listener replaces it on
     * each real tab switch.
     */
    private View contentView;
    /**
     * Static so refreshPages can reach it; it is null before initViews runs and again after
     * onDestroy.
     */
    private static TabPagerController tabPagerController;

    private JuziApp app;
    private TabBar tabBar;
    /**
     * Day-precision format, so two dates formatted on the same day give equal strings and a
     * changed string means a new day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * 页面状态切换接收器
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private TabSelectListener tabSelectListener = new TabSelectListener() {

        @Override
        public void onTabSelected(int id) {
            // Kept so the previous view can be hidden after the new one is shown.
            View oldContentView = contentView;
            int uiFlag = View.SYSTEM_UI_FLAG_VISIBLE;

            switch (id) {

                case R.id.btn_tb_exam:
                    contentView = tabPagerController.getView();
                    uiFlag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    break;
                case R.id.btn_tb_my:
                    contentView = myPageView.getView();
                    uiFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    break;
                // Unknown ids return before contentView or the window flags change.
                default:
                    return;
            }

            // Selecting the already shown tab must stop here, because the GONE step below would
            // otherwise hide the view that was just made visible.
            if (contentView == oldContentView) {
                return;
            }

            contentView.setVisibility(View.VISIBLE);
            contentView.requestLayout();

            oldContentView.setVisibility(View.GONE);

            // The exam tab asks for dark status bar icons over a light bar with content laid out
            // under the bar; the "my" tab keeps the fullscreen layout with stable insets.
            getWindow().getDecorView().setSystemUiVisibility(uiFlag);

        }
    };
    private static MyPageView myPageView;


    private TouchHandler touchHandler;


    private ViewGroup rootView;
    private long lastBackPressTime;

    private void checkUpdate() {

        UpdateChecker mUpdateChecker = new UpdateChecker(this);

        // The check runs on ThreadManager 1500 ms later, so it does not compete with the first
        // layout.
        ThreadManager.executeDelayed(new UpdateTask(
            mUpdateChecker, true), 1500);
    }


    /**
     * 初始化相关设置
     */
    private void initSetup() {
        // initViews must come before registerReceivers and checkVersion, and the settings listener
        // is added first so it is already in place when the views are built.
        registerApp();
        // The web icon database is opened in the private "icons" directory only on API 18 and
        // below.
        if (android.os.Build.VERSION.SDK_INT <= 18) {
            WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
        }
        checkUpdate();
        initViews();
        registerReceivers();
        checkVersion();
    }

    private void registerApp() {
        app.getSettingsManager().addListener(this);
    }

    private void registerReceivers() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.renlalio.exam.action_has_downloading_task");
        intent.addAction("com.renlalio.exam.action_add_download_statistics");
        intent.addAction("com.renlalio.exam.ACTION_DOWNLOAD_FOLDER_CHANGED");
        registerReceiver(statusReceiver, intent);
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        // rootView has to be assigned first, because initStatusBarHeight reads its context to
        // reach the window.
        initStatusBarHeight(AppConfig.needCacheStatusBar);
        contentView = findViewById(R.id.home);

        // 自定义底部TabBar
        tabBar = (TabBar) this.findViewById(R.id.rf_tabbar);


        // The cast requires R.id.home to be a TabViewPager, and the controller also gets the tab
        // bar.
        tabPagerController = new TabPagerController((TabViewPager) contentView, tabBar);
        myPageView = new MyPageView(findViewById(R.id.view_my), this);



        // Tab switches reach tabSelectListener through this handler, which is fed by onTouch.
        touchHandler = new TouchHandler(this, tabSelectListener);
    }

    /**
     * 初始化状态栏高度.
     */
    private void initStatusBarHeight(boolean needCache) {
        // The height is resolved once, while it is still 0, from three sources in turn: the
        // visible frame top, then the cached "STATUS_BAR_HEIGHT", then ScreenUtils. Only nonzero
        // results are stored. For example, with a frame top of 0 and a cached value of 63, the
        // height becomes 63 and nothing is written back.
        if (android.os.Build.VERSION.SDK_INT > 18 && AppConfig.statusBarHeight == 0) {
            Rect outRect1 = new Rect();
            ((Activity) rootView.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
            int statusBarHeight_ = outRect1.top;

            if (statusBarHeight_ == 0) {
                statusBarHeight_ = ConfigWrapper.getInt("STATUS_BAR_HEIGHT", 0);
                if (statusBarHeight_ != 0) {
                    AppConfig.statusBarHeight = statusBarHeight_;
                } else {
                    statusBarHeight_ = ScreenUtils.getStatusBarHeight(this);
                    if (statusBarHeight_ != 0) {
                        AppConfig.statusBarHeight = statusBarHeight_;
                        ConfigWrapper.putInt("STATUS_BAR_HEIGHT", statusBarHeight_);
                        ConfigWrapper.save();
                    }
                }
            } else {
                // A value measured from the window is also persisted, so a later launch whose
                // frame top reads 0 can fall back to it.
                AppConfig.statusBarHeight = statusBarHeight_;
                ConfigWrapper.putInt("STATUS_BAR_HEIGHT", statusBarHeight_);
                ConfigWrapper.save();
            }
        }
    }


    public static void refreshPages() {

        // Each page is null-checked, so the call does nothing before initViews has run or after
        // onDestroy.
        TabPagerController tpc = tabPagerController;
        if (tpc != null) {
            tpc.refresh();
        }
        if(myPageView!=null){
            myPageView.refresh();
        }

    }

    @Override
    public void onPreferenceChanged(String key, int value) {
        if (key.equals("FONT_SIZE")) {
            ThreadManager.post(new Runnable() {

                @Override
                public void run() {

                }
            });
        } else if (key.equals("SEARCH_ENGINE")) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBooleanPreferenceChanged(String key, boolean value) {
        // The input method is hidden whenever HIDE_IM changes, whatever the new value is.
        if (key.equals("HIDE_IM")) {
            hideInputMethod();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide transition is applied right after finish so it replaces the default exit
        // animation.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slid_out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 12 goes to the pending handler, and the handler is cleared after its
        // call so it runs at most once.
        if (requestCode == 12) {
            ActivityResultHandler arh = TaskManager.getPendingResultHandler();
            if (arh != null) {
                arh.onActivityResult(requestCode, resultCode, data);
                TaskManager.clearPendingResultHandler();
            }
        }
        Logger.debug("", "requestCode = " + requestCode);
        Logger.debug("", "resultCode = " + resultCode);
    }

    @Override
    public void onBackPressed() {
        long t = System.currentTimeMillis();
        // A press more than 800 ms after the last one only shows the toast and records the time; a
        // press within 800 ms finishes. Example: presses at 1000 and 1500 ms give 500 ≤ 800, so
        // the second one finishes.
        if (t - lastBackPressTime > 800) {
            try {
                Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
            // A failed toast is swallowed above, so the timestamp is still recorded.
            lastBackPressTime = t;
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click is passed to the pager controller.
        tabPagerController.onClick(v);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //检测屏幕的方向：纵向或横向
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.info("MainActivity", "当前屏幕为横屏");

        } else {
            Logger.info("MainActivity", "当前屏幕为竖屏");

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("MainActivity", "onCreate is call!!!");

        app = JuziApp.getInstance();

        setContentView(R.layout.activity_main);

        // Landscape handling runs before initSetup, based on the stored screen size.
        if (AppConfig.screenWidth > AppConfig.screenHeight) {
            handleLandscape();
        }

        initSetup();

        // The touch slop is read one second later and stored globally in AppConfig.
        ThreadManager.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    AppConfig.touchSlop = ViewConfiguration.get(app).getScaledTouchSlop();
                }
            }, 1000);

        // "startAppTime" holds the last day a dialog was shown; a fixed default is used when the
        // key is absent.
        String startDate = SplashActivity.preferences.getString("startAppTime","2021-05-30");//取出标记
        String ed = dateFormat.format(new Date());
        // The dialog is considered only when the stored day differs from today, so it appears at
        // most once per day.
        if (!TextUtils.isEmpty(ed) && !TextUtils.isEmpty(startDate) && !startDate.equals(ed)) {
            // A saved tab of 0 with no "k1_expire" entry opens DialogPage(1), and a saved tab of 1
            // with no "k4_expire" entry opens DialogPage(4). The date is saved only when a dialog
            // opens, so if neither case matches, the check runs again on the next launch.
            int editBottom = SplashActivity.preferences.getInt("tabBarView_top_select",0);
            if (ExpireStore.getAll().get("k1_expire") == null && editBottom == 0) {
                BrowserView browserView = new BrowserView(this, new DialogPage(1));
                browserView.show("/html/dialog.html?type=4", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                SplashActivity.preferences.edit().putString("startAppTime",ed).apply();
            }else if (ExpireStore.getAll().get("k4_expire") == null && editBottom == 1) {
                BrowserView browserView = new BrowserView(this, new DialogPage(4));
                browserView.show("/html/dialog.html?type=4", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                SplashActivity.preferences.edit().putString("startAppTime",ed).apply();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The completion broadcast is sent through the application context before any teardown.
        Intent intent = new Intent("com.renlalio.exam.main_complete");
        intent.putExtra("com.renlalio.exam.main_complete", 0);
        JuziApp.getInstance().sendBroadcast(intent);
        Logger.info("TabViewManager", "onDestroy");

        // Threads and tasks are released first, and then the settings listener is removed so no
        // preference callback reaches this instance during teardown.
        ThreadManager.release();
        TaskManager.clearAll();
        TaskManager.clearPendingResultHandler();
        app.getSettingsManager().removeListener(this);

        if (touchHandler != null) {
            touchHandler.destroy();
        }
        // Nulling the statics turns refreshPages into a no-op after this point.
        tabPagerController = null;
        myPageView = null;

        if (statusReceiver != null) {
            try {
                // Any throwable from unregistering is ignored, so teardown continues to
                // super.onDestroy.
                unregisterReceiver(statusReceiver);
            } catch (Throwable ignored) {
            }
        }

        // Pending main-thread callbacks are dropped, including the delayed touch-slop read if it
        // has not run yet.
        ThreadManager.getMainHandler().removeCallbacksAndMessages(null);
        Logger.info("MainActivity", "MainActivity destoryed!");

        DialogPage.clearList();
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper sees the result before the superclass does.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both pages refresh each time the activity becomes visible again.
        refreshPages();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN is always consumed so the following MOVE and UP events reach this
            // listener. Other actions, such as CANCEL, return false without reaching the handler.
            case MotionEvent.ACTION_DOWN: {
                Logger.verbose("MainActivity", "ACTION_DOWN");
                touchHandler.onDown(event);
            }
            return true;

            case MotionEvent.ACTION_MOVE: {
                return touchHandler.onMove(event);
            }

            case MotionEvent.ACTION_UP: {
                Logger.verbose("MainActivity", "ACTION_UP");
                return touchHandler.onUp(event);
            }
        }

        return false;
    }

    public void checkVersion() {
        if (JuziApp.getInstance().isUpdated()) {
            String newVersion = "1.1.1.1005";
            //noinspection ConstantConditions
            if (newVersion.compareTo(JuziApp.getInstance().getVersionName()) > 0) {
            }
        }
    }
}
