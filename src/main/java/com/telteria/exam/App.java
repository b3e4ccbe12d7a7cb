/*
 * Sets up the exam application process. initialize stores the singleton, loads the service config,
 * installs an auth header provider and calls initSdks, which in the main process only sets up
 * analytics pre-init, settings, device id bookkeeping, threads, screen size, server URLs and a
 * connectivity receiver. The agreement flag read there decides whether startup runs: startup
 * creates the storage directories, detects a first run with a flag file, compares the device id
 * with the one saved by the previous launch, restores the session and queues a token check and a
 * delayed VIP sync. The connectivity receiver logs state and, when both mobile and Wi-Fi info
 * exist, sends a broadcast describing the connection.
 */
package com.telteria.exam;

import app.settings.SettingsManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lib.base.app.BaseApp;
import com.umeng.commonsdk.UMConfigure;
import com.telteria.exam.thread.ThreadManager;

import app.login.ExamSession;
import app.login.LoginHelper;

import app.update.VipSyncTask;

import http.HttpManager;

import config.ConfigLoader;
import config.NetworkConfig;

import storage.DensityUtil;
import storage.DeviceInfo;
import storage.Logger;
import storage.ScreenUtils;
import storage.SharedPrefs;
import utils.StorageInitializer;

import config.AppConfig;
import assets.AssetDrawables;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class App extends BaseApp {

    /**
     * Replaced by isFirstRun in startup; keeps true until startup has run.
     */
    private boolean firstRun = true;
    /**
     * Stays false on a first run, because startup skips the comparison then.
     */
    private boolean deviceChanged = false;
    /**
     * Assigned at the start of initialize; getContext dereferences it, so it must not be called
     * before that.
     */
    private static App instance;
    private SettingsManager settings;
    private String downloadDir; // 下载
    /**
     * The device id saved by the previous launch, read before this launch overwrites it.
     */
    private String storedId;
    private String updateDir;   // 更新
    private String filesDir;
    private String crashDir;

    /**
     * Set in initSdks and used as a prefix in network log lines.
     */
    private static String processName;

    /**
     * Set only in the main process, from the userInfo preference; any nonzero "isFirstAgree" value
     * counts as agreed, so other processes keep false.
     */
    private boolean agreed = false;

    /**
     * Registered only in the main process; each connectivity change is forwarded to
     * broadcastNetworkState tagged with "main".
     */
    private class NetWorkChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.logDebug("APP", ConnectivityManager.CONNECTIVITY_ACTION);
                broadcastNetworkState("main");
            }
        }
    }

    private boolean checkDeviceChanged() {
        String currentId = ScreenUtils.getDeviceId();
        // storedId is the id read in initSdks before this launch saved its own. Throws if
        // ScreenUtils.getDeviceId returns null. A stored id of null counts as changed.
        return !currentId.equals(storedId);
    }

    private void createDirectories() {
        filesDir = getFilesDir().getAbsolutePath();
        ensureDirectory(filesDir);

        // Each path ends with a separator, so file names can be appended directly.
        downloadDir = filesDir + File.separator + "exam_download" + File.separator;
        ensureDirectory(downloadDir);

        updateDir = filesDir + File.separator + "exam_update" + File.separator;
        ensureDirectory(updateDir);

        crashDir = filesDir + File.separator + "exam_crash" + File.separator;
        ensureDirectory(crashDir);
    }

    /**
     * The flag file records that a launch has happened: the first call creates it and returns
     * true, later launches find it and return false. If creation throws, the error is logged and
     * true is still returned, so the next launch counts as first again.
     */
    private boolean isFirstRun() {
        final File firstRunFlag = new File(getFilesDir().toString() + "/first_run");

        if (firstRunFlag.exists()) {
            return false;
        } else {
            try {
                firstRunFlag.createNewFile();
            } catch (final IOException ioe) {
                Logger.logException(ioe);
            }
            return true;
        }
    }

    public static final Context getContext() {
        return instance.getApplicationContext();
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void initialize() {
        instance = this;
        ConfigLoader.load("service_config");
        // A method reference is passed, so the token is read each time the provider is invoked,
        // not once here.
        HttpManager.getInstance().setHeadersProvider(App::buildAuthHeaders);
        initSdks();
        // Without recorded agreement, startup is not run from initialize.
        if (agreed) startup();
    }

    /**
     * A missing token defaults to the empty string, giving "bearer " with a trailing space; token
     * "abc" gives "bearer abc".
     */
    private static HashMap buildAuthHeaders() {
        HashMap headers = new HashMap();
        String token = ExamSession.getValueOrDefault(ExamSession.getUserData(), "token", "");
        headers.put("Authorization", "bearer" + " " + token);
        return headers;
    }

    public SettingsManager getSettings() {
        return settings;
    }

    public void ensureDirectory(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public String getStoredId() {
        return storedId;
    }

    @Override
    public void onTerminate() {
        // The thread pool is shut down before the framework's own termination.
        ThreadManager.shutdown();
        super.onTerminate();
    }

    /**
     * 获取可用性的存储卡路径集合
     */
    public String[] getVolumePaths() {
        // Looks getVolumePaths up by name at runtime; if the lookup or call throws, the trace is
        // printed and null is returned, so callers must handle null.
        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

        //反射调用方法
        Method getVolumePathsMethod = null;
        String[] paths = null;
        try {
            getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
            //执行此方法的所需参数(第一个参数为object对象，因为getVolumePaths方法是非静态的，所以需要具体的StorageManager对象，如果是静态方法就可以传null或者类名.class)
            paths = (String[]) getVolumePathsMethod.invoke(storageManager);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }

    public String getUpdateDir() {
        return updateDir;
    }

    public void startup() {
        // Directories are created first; isFirstRun then uses the files directory directly.
        createDirectories();
        firstRun = isFirstRun();
        // The device comparison runs only on a non-first run.
        if (!firstRun) {
            deviceChanged = checkDeviceChanged();
        }

        initThirdPartySdks();
        runDeferredTasks(firstRun, deviceChanged);
    }

    public void initSdks() {
        // Only the process named after the package runs the block below; other processes of the
        // app skip it and only reach StorageInitializer.
        processName = ScreenUtils.getProcessName();
        NetworkConfig.setChannel(DeviceInfo.getChannel());
        if (processName.equals(this.getApplicationInfo().packageName)) {
            UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", DeviceInfo.getChannel());
            SharedPrefs.init(this);
            settings = SettingsManager.getInstance();
            settings.loadSettings();
            SharedPreferences sp = this.getSharedPreferences("userInfo", MODE_PRIVATE);
            agreed = sp.getInt("isFirstAgree", 0) != 0;
            // The current id is saved on every launch in the main process. The id stored by the
            // last launch is read first, and checkDeviceChanged compares against that one.
            storedId = settings.getDeviceId();
            settings.saveDeviceId(ScreenUtils.getDeviceId());
            ThreadManager.init();
            initScreenSize();
            AppConfig.density = DensityUtil.dp2px(this, 20.0F);
            // These URLs come from settings, so they must follow loadSettings above.
            AppConfig.serverUrl = SettingsManager.getInstance().getServerUrl();
            AppConfig.h5Url = SettingsManager.getInstance().getH5Url();
            AppConfig.cdnUrl = SettingsManager.getInstance().getCdnUrl();
            registerNetworkReceiver();
        }
        // Runs in every process; any Throwable is swallowed, so initialization continues.
        try {
            StorageInitializer.init(this);
        } catch (final Throwable t) {
        }
    }

    private void broadcastNetworkState(String currentProcess) {
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(
                CONNECTIVITY_SERVICE);

        NetworkInfo gprs = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);// 手机
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Null checks come first because a device may lack one network type; in the single-type
        // cases and the all-null case the state is only logged.
        if (gprs == null && wifi == null) {
            Logger.logDebug("NetWorkChangedReceiver", processName + "gprs && wifi == null");
        }
        if (gprs == null && wifi != null) {
            if (!wifi.isConnected()) {// wifi已断开
                Logger.logDebug("NetWorkChangedReceiver__only_wifi",
                        processName + "只有wifi类型  网络已断开");
            } else {// wifi已连接
                Logger.logDebug("NetWorkChangedReceiver__only_wifi",
                        processName + "只有wifi类型   网络已连接");
            }
        }
        if (wifi == null && gprs != null) {
            if (!gprs.isConnected()) {// gprs已断开
                Logger.logDebug("NetWorkChangedReceiver__only_gprs",
                        processName + "只有gprs类型  网络已断开");
            } else {// gprs已连接
                Logger.logDebug("NetWorkChangedReceiver__only_gprs",
                        processName + "只有gprs类型  网络已连接");
            }
        }
        // 都不为空的时候
        if (gprs != null && wifi != null) {
            // Broadcasts are sent only when both infos exist; all carry the calling process under
            // "key_process".
            if (!gprs.isConnected() && !wifi.isConnected()) {// 两个都断开
                Logger.logDebug("NetWorkChangedReceiver", processName + "wifi和gprs  网络已断开");
                Intent i = new Intent("com.renlalio.exam.network_un_connect");
                i.putExtra("key_process", currentProcess);
                sendBroadcast(i);
            } else {// 有连接的
                // Mobile wins when both are connected, so the Wi-Fi broadcast is sent only when
                // mobile is down.
                if (gprs.isConnected()) {// 是否网络为手机链接
                    Logger.logDebug("NetWorkChangedReceiver",
                            processName + "wifi和gprs  gprs网络已连接");
                    Intent i = new Intent("com.renlalio.exam.network_gprs_connect");
                    i.putExtra("key_process", currentProcess);
                    sendBroadcast(i);
                } else {// wifi网络为链接
                    Logger.logDebug("NetWorkChangedReceiver",
                            processName + "wifi和gprs  wifi网络已连接");
                    Intent i = new Intent("com.renlalio.exam.network_wifi_connect");
                    i.putExtra("key_process", currentProcess);
                    sendBroadcast(i);
                }
            }
        }
    }

    private void registerNetworkReceiver() {
        NetWorkChangedReceiver netWorkChangedReceiver = new NetWorkChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(netWorkChangedReceiver, filter);
    }

    private void initScreenSize() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Pixel sizes are read once from the display metrics at initialization.
        AppConfig.screenWidth = metrics.widthPixels;
        AppConfig.screenHeight = metrics.heightPixels;
        Logger.logDebug("", "AppEnv.SCREEN_WIDTH == " + AppConfig.screenWidth);
    }

    private void initThirdPartySdks() {
        AssetDrawables.setDebug(false);
        ExamSession.restoreState();
    }

    private void runDeferredTasks(boolean firstRun, boolean deviceChanged) {
        // Token verification runs on the pool immediately, while the VIP sync is scheduled 1000 ms
        // later.
        ThreadManager.execute(new Runnable() {
            @Override public void run() {
                LoginHelper.verifyToken();
            }
        });
        ThreadManager.schedule(new VipSyncTask(), 1000L);
    }

    public boolean isDeviceChanged() {
        return deviceChanged;
    }
}
