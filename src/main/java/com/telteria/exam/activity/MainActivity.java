/*
 * Hosts the app's main screen with two tabs: an exam tab driven by HomeController and a personal
 * tab driven by MinePageView. It switches between them by toggling view visibility and the
 * window's system UI flags. onCreate sets the layout, then initStartup registers a settings
 * listener, schedules a version check, builds the tab controllers, registers a broadcast receiver
 * and initializes Umeng analytics; afterwards it may show a full-screen web dialog at most once
 * per calendar day. The tab controller and personal view live in static fields so refreshTabs can
 * reach them, and onDestroy nulls them and releases listeners, the receiver and pending thread
 * work.
 */
package com.telteria.exam.activity;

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

import com.umeng.commonsdk.UMConfigure;
import com.telteria.exam.App;
import com.telteria.exam.R;
import com.telteria.exam.base.LemonBaseActivity;
import com.telteria.exam.common.ui.TabBar;
import com.telteria.exam.common.ui.TabViewPager;
import com.telteria.exam.thread.ThreadManager;
import com.telteria.exam.view.BrowserView;
import com.telteria.exam.view.ExamWebJsBridge;
import com.telteria.exam.view.MinePageView;

import result.ActivityResultHandler;

import storage.SharedPrefs;
import storage.ResultHandlerHolder;
import storage.PermissionHelper;
import storage.Logger;
import storage.DeviceInfo;
import storage.ScreenUtils;

import home.HomeController;
import home.ToolbarBottomController;

import app.login.ExamSession;
import app.update.CheckVersionTask;
import app.update.UpdateHandler;
import app.update.VipSyncTask;

import config.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import listener.SettingsListener;
import listener.TabSelectListener;

public class MainActivity extends LemonBaseActivity implements SettingsListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Formats to day precision only, so the comparison in onCreate treats any two moments on the
     * same calendar day as equal.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Time in ms of the last back press that showed the exit hint; it is zero until then, so the
     * first press always shows the hint.
     */
    private long lastBackPressTime;
    private TabBar tabBar;
    /**
     * The tab view now shown; it starts as the R.id.home view, so the exam tab is visible first,
     * and tabSwitchListener swaps it.
     */
    private View currentView;
    /**
     * Static so refreshTabs() can reach these from anywhere; set by initViews, cleared in
     * onDestroy.
     */
    private static HomeController tabController;
    private static MinePageView mineView;
    /**
     * Receives the touch events routed through onTouch and reports tab selections back through
     * tabSwitchListener.
     */
    private ToolbarBottomController gestureHandler;
    private ViewGroup rootView;
    private App app;
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Maps a tab button id to its view and system UI flags; any other id returns with nothing
     * changed. Only when the chosen view differs from the shown one does it show the new view,
     * hide the old one and apply the flags, so selecting the tab already shown does nothing here.
     */
    private TabSelectListener tabSwitchListener = new TabSelectListener() {
        @Override
        public void onTabSelected(int id) {
            // Snapshot taken before the switch reassigns currentView, so the old view can still be
            // hidden afterwards.
            final View prev = currentView;
            int flag;
            switch (id) {
                case R.id.btn_tb_exam:
                    currentView = tabController.getView();
                    flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    break;

                case R.id.btn_tb_my:
                    currentView = mineView.getView();
                    flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    break;
                default:
                    return;
            }
            if (currentView != prev) {
                currentView.setVisibility(View.VISIBLE);
                currentView.requestLayout();
                prev.setVisibility(View.GONE);
                // The exam tab keeps LIGHT_STATUS_BAR (dark status icons over light content),
                // while the personal tab drops it and uses LAYOUT_STABLE instead.
                getWindow().getDecorView().setSystemUiVisibility(flag);
            }
        }
    };

    /**
     * Runs CheckVersionTask on ThreadManager 1500 ms from now, passing an UpdateHandler built on
     * this activity.
     */
    private void scheduleStartupTask() {
        UpdateHandler updateHandler = new UpdateHandler(this);

        ThreadManager.schedule(new CheckVersionTask(updateHandler, true), 1500);
    }

    /**
     * attachAppCallback runs first so settings changes reach this activity from the start, and
     * initViews must run before anything that touches tabController, mineView or gestureHandler.
     */
    private void initStartup() {
        attachAppCallback();
        // On API 18 and below only, opens the WebView icon database in a private "icons"
        // directory.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
        }

        scheduleStartupTask();
        initViews();
        registerDownloadReceiver();
        checkVersion();

        // 初始化友盟统计
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", DeviceInfo.getChannel(), UMConfigure.DEVICE_TYPE_PHONE, "");
        UMConfigure.setLogEnabled(false);
    }

    /**
     * Registers this activity as a SettingsListener so onIntChanged and onBooleanChanged are
     * called; onDestroy removes it again.
     */
    private void attachAppCallback() {
        this.app.getSettings().addListener(this);
    }

    /**
     * Listens for three download-related actions; the receiver is unregistered in onDestroy.
     */
    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renlalio.exam.action_has_downloading_task");
        intentFilter.addAction("com.renlalio.exam.action_add_download_statistics");
        intentFilter.addAction("com.renlalio.exam.ACTION_DOWNLOAD_FOLDER_CHANGED");
        registerReceiver(downloadReceiver, intentFilter);
    }

    private void initViews() {
        rootView = (ViewGroup) findViewById(R.id.root);
        // Must follow the rootView assignment, because initStatusBarHeight reads the window
        // through rootView's context.
        initStatusBarHeight(AppConfig.debug);

        currentView = findViewById(R.id.home);
        tabBar = (TabBar) findViewById(R.id.rf_tabbar);

        // The R.id.home view is cast to TabViewPager, so the layout must declare it with that
        // type.
        tabController = new HomeController((TabViewPager) currentView, tabBar);
        mineView = new MinePageView(findViewById(R.id.view_my), this);
        gestureHandler = new ToolbarBottomController(this, tabSwitchListener);
    }

    /**
     * Resolves the status bar height once into AppConfig.statusBarHeight, and skips on API 18 and
     * below or when a height is already known. It tries the visible frame's top inset, then a
     * value cached under STATUS_BAR_HEIGHT, then ScreenUtils, and caches a nonzero result from the
     * first or third source. For example, a frame top of 72 sets 72 and stores it; if every source
     * gives 0 the height stays 0 and the next call tries again.
     */
    private void initStatusBarHeight(boolean debug) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 || AppConfig.statusBarHeight != 0) {
            return;
        }
        Rect rect = new Rect();
        ((Activity) this.rootView.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // A zero top means the window frame gives no height, so the cached and computed fallbacks
        // are tried.
        if (rect.top != 0) {
            AppConfig.statusBarHeight = rect.top;
            storage.SharedPrefs.putInt("STATUS_BAR_HEIGHT", rect.top);
            storage.SharedPrefs.commit();
        } else {
            int statusBarHeight = storage.SharedPrefs.getInt("STATUS_BAR_HEIGHT", 0);
            if (statusBarHeight != 0) {
                AppConfig.statusBarHeight = statusBarHeight;
            } else {
                int statusBarHeight2 = storage.ScreenUtils.getStatusBarHeight(this);
                if (statusBarHeight2 != 0) {
                    AppConfig.statusBarHeight = statusBarHeight2;
                    storage.SharedPrefs.putInt("STATUS_BAR_HEIGHT", statusBarHeight2);
                    storage.SharedPrefs.commit();
                }
            }
        }
    }

    /**
     * Static so other code can ask for a refresh without holding the activity. The null checks
     * cover calls before initViews or after onDestroy, when both fields are null; it is also
     * called from onResume.
     */
    public static void refreshTabs() {
        if (tabController != null) {
            tabController.destroy();
        }
        if (mineView != null) {
            mineView.refreshSubject();
        }
    }

    /**
     * Settings callback for int values; key must be non-null because equals is called on it.
     */
    @Override
    public void onIntChanged(final String key, final int value) {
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

    /**
     * Hides the soft keyboard through LemonBaseActivity.hideSoftInput whenever the HIDE_IM boolean
     * setting changes, whatever its new value.
     */
    @Override
    public void onBooleanChanged(String key, boolean value) {
        if (key.equals("HIDE_IM")) {
            hideSoftInput();
        }
    }

    /**
     * The slide transition is set after super.finish so it replaces the default exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slid_out_to_right);
    }

    /**
     * Only request code 12 goes to the handler held by ResultHandlerHolder, which is cleared after
     * one use so a later result cannot reach a stale handler. Both codes are logged for every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            ActivityResultHandler handler = ResultHandlerHolder.getHandler();
            if (handler != null) {
                handler.handleResult(requestCode, resultCode, data);
                ResultHandlerHolder.clearHandler();
            }
        }

        Logger.logDebug("", "requestCode = " + requestCode);
        Logger.logDebug("", "resultCode = " + resultCode);
    }

    /**
     * Needs two presses within 800 ms to exit: a press at 10000 ms shows the hint, a press at
     * 10500 ms (gap 500) finishes, and one at 11000 ms (gap 1000) shows the hint again. The toast
     * sits in a try so a failure to show it still updates the timestamp.
     */
    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        if (now - MainActivity.this.lastBackPressTime > 800) {
            try {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
            lastBackPressTime = now;
        } else {
            finish();
        }
    }

    /**
     * Forwards every click to the current tab; tabController is null after onDestroy.
     */
    @Override
    public void onClick(View view) {
        tabController.clickCurrentTab(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // super, in LemonBaseActivity, already refreshes AppConfig's screen size; this override
        // only logs the orientation.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            Logger.logInfo("MainActivity", "当前屏幕为横屏");
        } else { // 竖屏
            Logger.logInfo("MainActivity", "当前屏幕为竖屏");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("MainActivity", "onCreate is call!!!");

        app = App.getInstance();

        // The layout must be set before initStartup, because initViews looks up views in it.
        setContentView(R.layout.activity_main);

        // 此时的屏幕尺寸可能代表的是以前的设备的旋转方向,强制设置为当前实际尺寸
        if (AppConfig.screenWidth > AppConfig.screenHeight) {
            updateScreenSize();
        }

        initStartup();

        // Reads the system touch slop through the App context 1000 ms after creation and stores it
        // in AppConfig.
        ThreadManager.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                AppConfig.touchSlop = ViewConfiguration.get(MainActivity.this.app).getScaledTouchSlop();
            }
        }, 1000);

        // Relies on SplashActivity.prefs, which SplashActivity.onCreate creates; a missing start
        // date falls back to a fixed default, which differs from today.
        String startTime = SplashActivity.prefs.getString("startAppTime", "2021-05-30");
        String nowTime = dateFormat.format(new Date());
        // The dialog shows at most once per calendar day: startAppTime is written only when a
        // dialog is actually shown. With tab selection 0 it needs k1_expire absent and uses bridge
        // 1; with selection 1 it needs k4_expire absent and uses bridge 4. Both load the same
        // page.
        if(!TextUtils.isEmpty(nowTime) && !TextUtils.isEmpty(startTime) && !startTime.equals(nowTime)) {
            int tabBar_select = SplashActivity.prefs.getInt("tabBarView_top_select", 0);
            if(ExamSession.getUserData().get("k1_expire") == null && tabBar_select == 0) {
                BrowserView browserView = new BrowserView(this, new ExamWebJsBridge(1));
                browserView.show("/html/dialog.html?type=4", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                SplashActivity.prefs.edit().putString("startAppTime", nowTime).apply();
            } else if(ExamSession.getUserData().get("k4_expire") == null && tabBar_select == 1){
                BrowserView browserView = new BrowserView(this, new ExamWebJsBridge(4));
                browserView.show("/html/dialog.html?type=4", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                SplashActivity.prefs.edit().putString("startAppTime", nowTime).apply();
            }
        }
    }

    /**
     * Announces the shutdown with the main_complete broadcast through the App context, then
     * releases thread, result-handler, settings and gesture resources. super.onDestroy runs last,
     * so BaseActivity clears currentActivity only after this cleanup.
     */
    @Override
    protected void onDestroy() {
        // 发送退出广播
        Intent offIntent = new Intent("com.renlalio.exam.main_complete");
        offIntent.putExtra("com.renlalio.exam.main_complete", 0);
        App.getInstance().sendBroadcast(offIntent);

        Logger.logInfo("TabViewManager", "onDestroy");
        ThreadManager.release();
        ResultHandlerHolder.release();
        ResultHandlerHolder.clearHandler();
        this.app.getSettings().removeListener(this);

        if (gestureHandler != null) {
            gestureHandler.release();
        }
        // Clearing the static references makes refreshTabs a no-op until a new instance runs
        // initViews.
        tabController = null;
        mineView = null;

        if (this.downloadReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so any throwable is caught here to keep teardown going.
            try {
                unregisterReceiver(this.downloadReceiver);
            } catch (Throwable e) {
            }

        }
        // Drops every pending callback on the shared ThreadManager handler, including delayed ones
        // such as the touch-slop read.
        ThreadManager.getHandler().removeCallbacksAndMessages(null);
        Logger.logInfo("MainActivity", "MainActivity destoryed!");
        ExamWebJsBridge.clearList();    // 关闭
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper sees the result before the framework handling in super.
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a VipSyncTask on every resume, then refreshes the tabs; onCreate has already
        // built them by the first resume.
        ThreadManager.execute(new VipSyncTask());
        refreshTabs();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN is always consumed so the gesture's MOVE and UP events keep arriving; the
        // gesture handler decides whether to consume MOVE and UP, and other actions such as CANCEL
        // return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.logWarning("MainActivity", "ACTION_DOWN");
                this.gestureHandler.onTouchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                return this.gestureHandler.onTouchMove(event);
            case MotionEvent.ACTION_UP:
                Logger.logWarning("MainActivity", "ACTION_UP");
                return gestureHandler.onTouchUp(event);
        }
        return false;
    }

    public void checkVersion() {
        if (App.getInstance().isDeviceChanged()) {
            "1.1.1.1005".compareTo(App.getInstance().getStoredId());
        }
    }
}
