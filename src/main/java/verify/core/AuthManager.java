/*
 * Drives carrier-based phone-number verification in three stages: one-time local init, config
 * loading, then a preLogin that prefetches carrier state and a loginAuth that fetches a token.
 * Each flow builds a LoginSession whose handler is a LoginHandler on a lazily started background
 * looper. Messages on that looper carry result codes, which LoginHandler maps to a final code and
 * message before forwarding the session to mainHandler, which fires the session's success
 * callbacks on the main thread. The atomic flags localInited and configInited must both be set
 * before either flow passes checkPreconditions. preLoginRunning and loginRunning keep the two
 * flows from overlapping.
 */
package verify.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import carrier.AuthBootstrap;
import carrier.auth.CtAuthHelper;
import carrier.auth.CuAuthHelper;
import carrier.auth.OperatorConfig;

import app.auth.ActionCallback;
import app.auth.CallbackConfig;
import app.auth.GenericCallback;
import app.auth.PairCallback;

import app.report.EnvReport;
import app.report.InitReport;
import app.report.SdkTypeReport;

import app.garrovia.AesEncryptor;
import app.garrovia.AuthLog;
import util.HashUtil;
import app.garrovia.ManifestUtil;
import util.NetworkUtil;
import app.garrovia.OperatorUtils;
import util.SdkInfo;
import app.garrovia.SimInfoUtil;

import cn.jiguang.verifysdk.listener.AuthListener;
import cn.jiguang.verifysdk.model.AuthResult;
import cn.jiguang.verifysdk.model.CacheHolder;
import cn.jiguang.verifysdk.model.LoginSession;

import bridge.ReportSender;

import core.SdkConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import startup.StartupTask;
import appkey.AppKeyHelper;
import sms.SmsInitializer;
import event.EventReporter;
import verify.config.OperatorCache;
import verify.config.VerifyConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is registered through setInstance. getInstance returns null until then, and
 * LoginHandler reaches mainHandler through it.
 */
public abstract class AuthManager {
   /**
    * Volatile so that the double-checked locking in setInstance publishes a fully constructed
    * object to other threads.
    */
   private static volatile AuthManager instance;
   /**
    * startLogin sets this to logintoken_info and preLogin sets it to prelogin_info. mainHandler
    * and LoginHandler's 6001 case read it later, so it reflects whichever flow started most
    * recently, not the session being handled.
    */
   public String scene;
   public Context context;
   public String cmAppId;
   public String cuAppId;
   public String ctAppId;
   public HandlerThread verifyThread;
   private Handler handler;
   /**
    * switchWifi acts on the backend wifiState only when this is false.
    */
   private boolean wifiSwitchLocal = true;
   /**
    * This is an in-memory daily preLogin counter. Zero means the persisted count has not been read
    * yet in this process, so the next preLogin loads it from OperatorCache.
    */
   private int preLoginCount = 0;
   private long preLoginStart = 0L;
   /**
    * Runs login dispatch, the preLogin watchdog, config checks and refetches, and StartupTask, so
    * up to three of these run concurrently.
    */
   public ExecutorService workExecutor = Executors.newFixedThreadPool(3);
   /**
    * Runs PreLoginTask instances one at a time, so a second prefetch queues behind a slow one.
    */
   public ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
   /**
    * Used only to block on the config future in preloadConfig, so the wait does not occupy one of
    * workExecutor's three threads while the check itself runs there.
    */
   private ExecutorService cachedExecutor = Executors.newCachedThreadPool();
   /**
    * Passed to shouldSkipLogin, which subclasses may override.
    */
   private boolean preLoginAllowed = false;
   /**
    * Set by ConfigResultCallback from preloadConfig's result; checkPreconditions rejects both
    * flows with 2002 until it is true.
    */
   public final AtomicBoolean configInited = new AtomicBoolean();
   public final AtomicBoolean localInited = new AtomicBoolean();
   /**
    * Claimed with getAndSet in preLogin and released by the preLogin completion listener or by a
    * daily-limit rejection; loginAuth refuses with 7002 while it is set.
    */
   public AtomicBoolean preLoginRunning = new AtomicBoolean(false);
   /**
    * Claimed with getAndSet in loginAuth and released in startLogin's completion listener once
    * isLoginPending is false; preLogin refuses with 6004 while it is set.
    */
   public AtomicBoolean loginRunning = new AtomicBoolean(false);
   /**
    * Receives sessions from LoginHandler as message 12, with arg1 holding the final code, and runs
    * the session's callbacks on the main looper. Message 11 calls onLoginDone instead.
    */
   public Handler mainHandler = new Handler(Looper.getMainLooper()) {
      public void handleMessage(Message msg) {
         LoginSession verifyCall = (LoginSession)msg.obj;
         switch(msg.what) {
         case 11:
            verifyCall.setResultCode(msg.arg1);
            verifyCall.onLoginDone();
            break;
         case 12:
            verifyCall.setResultCode(msg.arg1);
            // The branch follows the shared scene field, so a session whose scene matches neither
            // value gets only its result code set.
            if ("logintoken_info".equals(AuthManager.this.scene)) {
               verifyCall.onLoginSuccess();
            } else if ("prelogin_info".equals(AuthManager.this.scene)) {
               verifyCall.onPreLoginSuccess();
            }
         }

      }
   };

   /**
    * Runs after checkPreconditions in both flows. A false return ends the call here without any
    * notification from this class.
    */
   public abstract boolean prepareAuth(AuthListener listener, AuthResult result);

   /**
    * Receives the page-event callback from loginAuth's CallbackConfig before the login request is
    * dispatched.
    */
   protected abstract void handleAuthResult(ActionCallback callback);

   public abstract void initCarrierConfig(Context context);

   /**
    * Checked on a work thread just before dispatchLogin. On false nothing is dispatched, so the
    * session's scheduled 2005 timeout is what ends it.
    */
   protected abstract boolean canCallLogin(LoginSession session);

   /**
    * startLogin's completion listener calls these two in order: it clears the flag, then releases
    * loginRunning only if isLoginPending reports nothing left.
    */
   protected abstract void setLoginFlag(boolean flag);

   protected abstract boolean isLoginPending();

   public abstract void checkConfig(boolean enable, GenericCallback<String> callback);

   public abstract void onTimeUpdate(long time);

   /**
    * Starts the config check and reports a service code and readiness flag through cb. Without
    * local config, the check runs on workExecutor while cachedExecutor waits up to timeout ms.
    * True gives 8000, false or an exception gives 8004, and a timeout gives 8005. For example, a
    * check still running after 10000 ms reports (8005, false) on the main thread. With local
    * config present, it reports (8000, true) at once and still runs the check to refresh.
    */
   final void preloadConfig(Context context, int timeout, GenericCallback<Boolean> cb) {
      final FutureTask task = VerifyConfigManager.getInstance().checkConfigAsync(context);
      if (!VerifyConfigManager.getInstance().hasLocalConfig()) {
         this.executeTask(task);
         this.cachedExecutor.execute(new Runnable() {
            public void run() {
               // This default stays when the task returns false or throws.
               int serviceCode = 8004;
               boolean isConfigInited = false;

               try {
                  isConfigInited = (Boolean)task.get(timeout, TimeUnit.MILLISECONDS);
                  if (isConfigInited) {
                     serviceCode = 8000;
                  }

                  // The Wi-Fi adjustment runs after the wait whatever the result, as long as some
                  // config is cached.
                  CacheHolder cacheConfig = VerifyConfigManager.getInstance().getConfig();
                  if (cacheConfig != null) {
                     AuthManager.this.switchWifi(context, cacheConfig.wifiState);
                  }
               } catch (InterruptedException e) {
                  e.printStackTrace();
               } catch (ExecutionException e) {
                  e.printStackTrace();
               } catch (TimeoutException e) {
                  AuthLog.warn("JVerificationInterface", "[configPreload] TimeoutException.");
                  serviceCode = 8005;
               }

               // Final copies are needed for the inner Runnable. Posting to the main looper makes
               // cb run on the main thread in this branch.
               if (cb != null) {
                  final int finalServiceCode = serviceCode;
                  final boolean finalIsConfigInited = isConfigInited;
                  (new Handler(Looper.getMainLooper())).post(new Runnable() {
                     public void run() {
                        cb.onValue(finalServiceCode, finalIsConfigInited);
                     }
                  });
               }

            }
         });
      } else {
         // Reported synchronously on the caller's thread before the refresh is even queued, so the
         // caller sees success regardless of how the update check ends.
         cb.onValue(8000, true);
         EventReporter.notice(5010, "本地有缓存，反回成功，并发起检测是否需要更新配置");
         this.executeTask(task);
         this.switchWifi(context, VerifyConfigManager.getInstance().getConfig().wifiState);
      }

   }

   /**
    * Calls cb synchronously only when the current process name equals the package name, which is
    * the app's default process. In any other process, or when either name is null, cb is never
    * called, so initAndConfig's callback never fires there.
    */
   private synchronized void runInMainProcess(Context context, GenericCallback<Void> cb) {
      String processName = ManifestUtil.getProcessName();
      String packageName = context.getPackageName();
      if (processName != null && packageName != null && context.getPackageName().equals(processName)) {
         cb.onValue(0, null);
      } else {
         AuthLog.debug("JVerificationInterface", "need not do this in other process :" + processName);
      }
   }

   /**
    * The stored key is compared case-insensitively with the current one. A blank stored key, the
    * literal text null, or a different key clears the operator cache, saves the new key and resets
    * AppKeyHelper. A first run with nothing stored therefore takes this path too.
    */
   private synchronized void checkAppKeyChanged(Context context) {
      String currentKey = OperatorCache.getInstance().getLastAppKey(context);
      String newKey = ReportSender.getAppKey();
      if (HashUtil.isBlank(currentKey) || "null".equals(currentKey) || !currentKey.equalsIgnoreCase(newKey)) {
         AuthLog.info("JVerificationInterface", "We found the appKey is changed, will re-register");
         OperatorCache.getInstance().clear(context);
         OperatorCache.getInstance().saveLastAppKey(context, newKey);
         AppKeyHelper.reset(context);
         EventReporter.event(1005, "appKey不相同，清空配置");
      }

   }

   public static AuthManager getInstance() {
      return instance;
   }

   /**
    * Disconnects and reconnects Wi-Fi only when all of these hold: the local switch is off and the
    * backend wifiState is non-zero; the manufacturer and major version match; the stored
    * mobile-data-allowed flag is false; and mobile data is on with Wi-Fi connected. Any throwable,
    * including a parse failure, is logged and ignored.
    */
   @SuppressLint({"MissingPermission"})
   private void switchWifi(Context context, int wifiState) {
      EventReporter.track(6001, "wifi切换开关---本地配置", this.wifiSwitchLocal);
      if (!this.wifiSwitchLocal) {
         EventReporter.track(6002, "wifi切换开关---后台配置", wifiState == 0);
         if (wifiState != 0) {
            try {
               String phoneBrand = Build.MANUFACTURER;
               String uRelease = Build.VERSION.RELEASE;
               // Only the first character of the release string is parsed, so "8.1" gives 8 and
               // "9" gives 9.
               int thisVersion = Integer.parseInt(uRelease.substring(0, 1));
               EventReporter.track(6003, "设备信息", phoneBrand, thisVersion);
               // OPPO devices on Android 6-9: reconnect Wi-Fi when mobile data is on but not yet allowed
               if (phoneBrand != null && phoneBrand.toLowerCase().equals("oppo") && thisVersion >= 6 && thisVersion <= 9) {
                  boolean mobileDataAllowConfig = OperatorCache.getInstance().isMobileDataAllowed(context);
                  boolean mobileDataEnable = ManifestUtil.checkMobileData(context, true);
                  boolean isWifiConnected = ManifestUtil.isWifiConnected(context);
                  EventReporter.track(6004, "网络情况", mobileDataAllowConfig, mobileDataEnable, isWifiConnected);
                  AuthLog.info("JVerificationInterface", "mobileDataAllow = " + mobileDataAllowConfig + " mobileDataEnable " + mobileDataEnable + " isWifiConnected " + isWifiConnected);
                  if (!mobileDataAllowConfig && mobileDataEnable && isWifiConnected) {
                     WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
                     wifiManager.disconnect();
                     wifiManager.reconnect();
                  }
               }
            } catch (Throwable t) {
               AuthLog.error("JVerificationInterface", "change wifi error:" + t.getMessage());
            }
         }

      }
   }

   /**
    * Stores the factory on the CM helper class. The CT and CU setters below do the same for their
    * helpers, which dispatchLogin and callPreLogin obtain through getInstance.
    */
   public static void setCmAuthFactory(OperatorConfig.CmAuthFactory creator) {
      OperatorConfig.setFactory(creator);
   }

   public static void setCtAuthFactory(CtAuthHelper.CtAuthFactory creator) {
      CtAuthHelper.setFactory(creator);
   }

   public static void setCuAuthFactory(CuAuthHelper.CuAuthFactory creator) {
      CuAuthHelper.setFactory(creator);
   }

   /**
    * Sets the scene, hands the page-event callback to handleAuthResult, and installs the
    * completion listener. It then arms the timeout and queues dispatchLogin on workExecutor, gated
    * by canCallLogin. Any throwable from dispatchLogin fails the session with 6006.
    */
   private void startLogin(final AuthListener listener, final int timeout, boolean timeoutCallback, AuthListener<ActionCallback> eventListener, final LoginSession session) {
      this.scene = "logintoken_info";
      session.callbackEnabled = timeoutCallback;
      AuthLog.debug("JVerificationInterface", "loginAuth verifyCall:" + session);
      ActionCallback actionCallback = (ActionCallback)eventListener.get();
      this.handleAuthResult(actionCallback);
      session.setListener(new PairCallback() {
         public void onPairResult(int code, String message, String data) {
            AuthManager.this.setLoginFlag(false);
            AuthLog.debug("JVerificationInterface", "loginAuth verifyCall done:" + session);
            if (!AuthManager.this.isLoginPending()) {
               AuthManager.this.loginRunning.set(false);
            }

            // The listener is notified after the flags are updated, so a caller that starts a new
            // loginAuth from this callback is not rejected with 6004.
            listener.notifyResult(code, message, data);
         }
      });
      // The timeout is armed before the work is queued, so a busy or stuck executor still ends the
      // session with 2005.
      session.scheduleTimeout(2005, (long)timeout);
      this.workExecutor.execute(new Runnable() {
         public void run() {
            if (AuthManager.this.canCallLogin(session)) {
               try {
                  AuthManager.this.dispatchLogin(session.cache, session);
               } catch (Throwable t) {
                  session.fail(6006);
                  AuthLog.error("JVerificationInterface", "android callLogin throwable:" + t.getMessage());
               }
            }

         }
      });
   }

   /**
    * Picks the carrier helper by operator code: CT, CM or CU. Any other code fails with 6001. If
    * the matching helper's getInstance returns null, the session fails with 2018 and a "Local
    * unsupported" message. When shouldSkipLogin returns true, nothing is dispatched and no failure
    * is reported here.
    */
   private void dispatchLogin(CacheHolder cacheHolder, LoginSession session) {
      String operator = OperatorUtils.getOperator(session.context);
      AuthLog.debug("JVerificationInterface", "android get net operator=" + operator);
      if (!this.shouldSkipLogin(this.preLoginAllowed, session)) {
         if ("CT".equals(operator)) {
            CtAuthHelper ctHelper = CtAuthHelper.getInstance(session.context);
            if (ctHelper != null) {
               ctHelper.setAppId(this.ctAppId);
               ctHelper.getPhoneInfo(this.context, session);
               return;
            }
         } else if ("CM".equals(operator)) {
            OperatorConfig cmHelper = OperatorConfig.getInstance(this.context);
            if (cmHelper != null) {
               cmHelper.setAppId(this.cmAppId);
               String token;
               String appId = "";
               // For CM, a cached number supplies the appId and token. Its appId is also stored on
               // the session, where LoginHandler puts it into the 6000 token payload. Without a
               // cached number, both values go to the helper as empty strings.
               CacheHolder.CachedNumber cachedNumber = cacheHolder.numbers.lookup(null, true);
               if (cachedNumber != null) {
                  appId = cachedNumber.appId;
                  token = cachedNumber.token;
                  session.appId = appId;
               } else {
                  token = "";
               }

               cmHelper.getPhoneInfo(appId, token, session);
               return;
            }
         } else {
            if (!"CU".equals(operator)) {
               session.fail(6001);
               return;
            }

            CuAuthHelper cuHelper = CuAuthHelper.getInstance(this.context);
            if (cuHelper != null) {
               cuHelper.setAppId(this.cuAppId);
               cuHelper.getPhoneInfo(session);
               return;
            }
         }

         session.message = "Local unsupported " + operator;
         session.fail(2018);
      }
   }

   /**
    * The default never skips, so dispatchLogin always proceeds unless a subclass overrides this.
    */
   protected boolean shouldSkipLogin(boolean preLoginAllowed, LoginSession session) {
      return false;
   }

   /**
    * Persists pre_time (current epoch milliseconds) and pre_count. preLogin reads these back when
    * its in-memory count is zero, to carry the daily limit across process restarts.
    */
   private void savePreLoginInfo(String TAG, int count, Context context) throws JSONException {
      AuthLog.info(TAG, "preLogin preloginCount:" + count);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("pre_time", System.currentTimeMillis());
      jsonObject.put("pre_count", count);
      OperatorCache.getInstance().savePreLoginCache(context, jsonObject);
   }

   /**
    * Mirrors dispatchLogin but calls preGetPhoneInfo. A session without a loaded cache fails with
    * 2006, an unknown operator with 7001, and a null helper with 2018.
    */
   private void callPreLogin(String operator, LoginSession session) {
      AuthLog.debug("JVerificationInterface", "callPreLogin  ,operator is :" + operator);
      if (session.cache == null) {
         session.fail(2006);
      } else {
         if ("CT".equals(operator)) {
            CtAuthHelper ctHelper = CtAuthHelper.getInstance(session.context);
            if (ctHelper != null) {
               ctHelper.preGetPhoneInfo(this.context, null, session, null);
               return;
            }
         } else if ("CM".equals(operator)) {
            OperatorConfig cmHelper = OperatorConfig.getInstance(this.context);
            if (cmHelper != null) {
               cmHelper.preGetPhoneInfo(null, session, null);
               return;
            }
         } else {
            if (!"CU".equals(operator)) {
               session.fail(7001);
               return;
            }

            CuAuthHelper cuHelper = CuAuthHelper.getInstance(this.context);
            if (cuHelper != null) {
               cuHelper.preGetPhoneInfo(null, session, null);
               return;
            }
         }

         session.message = "Local unsupported " + operator;
         session.fail(2018);
      }
   }

   /**
    * The first non-null registration wins and later calls are ignored, even with a different
    * object. Passing null leaves instance unset, so a later call can still register.
    */
   public static void setInstance(AuthManager obj) {
      if (instance == null) {
         synchronized(AuthManager.class) {
            if (instance == null) {
               instance = obj;
            }
         }
      }

   }

   public static void setInitListener(VerifyConfigManager.ManagerFactory creator) {
      VerifyConfigManager.setFactory(creator);
   }

   /**
    * Sets both the report sender's debug mode and the local log switch.
    */
   public static void setDebugMode(boolean enable) {
      ReportSender.setDebugMode(enable);
      AuthLog.debugEnabled = enable;
   }

   /**
    * Returns true at once once localInited is set. Otherwise it stores the application context and
    * initializes the report sender, returning false if that fails. It then initializes SMS, runs
    * main-process setup, and initializes AuthBootstrap. localInited is set only after
    * AuthBootstrap succeeds, so a retry after a failure repeats every earlier step, including the
    * main-process tasks.
    */
   public boolean localInit(Context context) {
      if (this.localInited.get()) {
         return true;
      } else if (context == null) {
         return false;
      } else {
         AuthLog.debug("JVerificationInterface", "JVerificationInterface localInit...version:" + SdkInfo.version + " ,buildId:" + (SdkInfo.buildIdPrefix + SdkInfo.buildIdSuffix));
         EventReporter.record(7001, "sdk 版本号", SdkInfo.version);
         EventReporter.record(7002, "buildId 版本号", SdkInfo.buildIdPrefix + SdkInfo.buildIdSuffix);
         // The application context is kept rather than the caller's context, because this shared
         // object holds it in the context field for its whole life.
         final Context appContext = context.getApplicationContext();
         this.context = appContext;
         if (!ReportSender.init(appContext, true)) {
            EventReporter.event(1003, "JCore初始化失败");
            AuthLog.warn("JVerificationInterface", "localInit failed, please check integration,jCore init fail");
            return false;
         } else {
            EventReporter.event(1004, "JCore初始化成功");
            SmsInitializer.getInstance().init(appContext);
            // Runs synchronously before AuthBootstrap.init, and only in the default process:
            // startup task, app-key refresh and change check, carrier config, and an SDK-type
            // report.
            this.runInMainProcess(appContext, new GenericCallback<Void>() {
               public void onValue(int code, Void data) {
                  AuthManager.this.workExecutor.execute((new StartupTask()).create());
                  AppKeyHelper.refresh(appContext);
                  AuthManager.this.checkAppKeyChanged(appContext);
                  AuthManager.this.initCarrierConfig(appContext);
                  (new SdkTypeReport(System.currentTimeMillis() / 1000L, 0, 0)).report(appContext);
               }
            });
            boolean localInited = AuthBootstrap.init(appContext);
            if (!localInited) {
               AuthLog.info("JVerificationInterface", "localInit sdk failed: aut localInit failed, local mobile channel init fail");
               EventReporter.event(1006, "本地没有供应商，初始化失败");
               return false;
            } else {
               AuthLog.info("JVerificationInterface", "localInit sdk result:" + "aut=" + localInited);
               this.localInited.set(true);
               AuthLog.info("JVerificationInterface", "localInit sdk done");
               ReportSender.onLocalInitDone(appContext);
               return true;
            }
         }
      }
   }

   /**
    * Returns true when every check passes. On the first failed check it fills and reports the
    * result and notifies the listener, then returns false.
    */
   public boolean checkPreconditions(Context context, AuthListener listener, AuthResult result) {
      // Checks run in a fixed order (context, localInited, configInited, network) and stop at the
      // first failure. The first three yield 2002 with different messages; no network yields 2003.
      boolean passed = true;
      int failCode = 2003;
      String failMsg = "";
      if (context == null) {
         passed = false;
         failCode = 2002;
         failMsg = "sdk init failed, context is null";
      } else if (!this.localInited.get()) {
         passed = false;
         failCode = 2002;
         failMsg = "sdk init failed";
         EventReporter.failure(2001, "本地还没有初始化成功");
      } else if (!this.configInited.get()) {
         passed = false;
         failCode = 2002;
         failMsg = "sdk init failed,config is null";
         EventReporter.failure(2002, "配置还没有初始化成功");
      } else if (!ManifestUtil.isNetworkAvailable(context)) {
         passed = false;
         failCode = 2003;
         failMsg = "network not reachable";
         EventReporter.failure(2003, "没有网络");
      }

      if (!passed) {
         // The result is filled and reported only when a context exists, so a null context
         // notifies just the listener.
         if (context != null && result != null) {
            result.code = failCode;
            result.message = failMsg;
            result.finish();
            result.report(context);
         }

         if (listener != null) {
            listener.notifyResult(failCode, failMsg);
         }
      }

      return passed;
   }

   /**
    * Keeps only values above 5000 and at most 30000 ms, replacing anything else with 10000. For
    * example, 5000 gives 10000, 5001 gives 5001, 30000 gives 30000, 30001 gives 10000, and 0 gives
    * 10000.
    */
   protected int normalizeTimeout(int timeout) {
      return timeout <= 5000 || timeout > 30000 ? 10000 : timeout;
   }

   /**
    * Returns 0 when the device looks usable, otherwise the first failing check's code in this
    * order: no SIM, no mobile data, airplane mode, no operator, then the network-type checks. When
    * context is non-null, msg must be non-null because the environment code is written to
    * msg.what; the report is sent only when enableNotification is true.
    */
   public int checkVerifyEnable(Context context, boolean enableNotification, Message msg) {
      boolean isMobileNetEnable = true;
      EnvReport envReport = new EnvReport(System.currentTimeMillis() / 1000L);
      if (context == null) {
         AuthLog.verbose("JVerificationInterface", "[checkVerifyEnable] - context is null!");
         Log.i("JVerificationInterface", "[checkVerifyEnable] - context is null!");
         return 201601;
      } else {
         boolean hasSimCard = ManifestUtil.hasSimCard(context);
         boolean isAirplaneMode = ManifestUtil.isAirplaneMode(context);
         // When the first source says data is off, a second check decides. When the first says on,
         // isMobileNetEnable keeps its initial true.
         boolean mobileDataEnable = OperatorUtils.isMobileDataEnabled(context);
         if (!mobileDataEnable) {
            mobileDataEnable = ManifestUtil.checkMobileData(context, false);
            if (mobileDataEnable) {
               isMobileNetEnable = true;
            } else {
               isMobileNetEnable = false;
            }
         }

         int netType = ManifestUtil.getNetworkType(context);
         // Types of 2 or lower from the first source are re-read from NetworkUtil.
         if (2 >= netType) {
            netType = NetworkUtil.getNetworkType(context);
         }

         AuthLog.debug("JVerificationInterface", "network type :" + netType);
         EventReporter.record(7003, "是否有sim卡", hasSimCard);
         EventReporter.record(7004, "是否为飞行模式", isAirplaneMode);
         EventReporter.record(7005, "是否打开数据流量", isMobileNetEnable);
         EventReporter.record(7006, "网络数据类型", netType);
         int result = 0;
         if (!hasSimCard) {
            result = 201602;
            AuthLog.info("JVerificationInterface", " mobile network enable " + isMobileNetEnable);
            Log.i("JVerificationInterface", " mobile network enable " + isMobileNetEnable);
         } else if (!isMobileNetEnable) {
            result = 201603;
         } else if (isAirplaneMode) {
            result = 201604;
         } else {
            // Trace: with a SIM, data on and no airplane mode, operator CU with netType 2 gives
            // 201607, CT with netType 3 gives 201608, and CM with netType 3 gives 0. A null
            // operator gives 201605 before netType is checked.
            String netOperator = OperatorUtils.getOperator(context);
            if (netOperator == null) {
               result = 201605;
            } else if (netType == 0) {
               result = 201606;
            } else if (netOperator.equals("CU") && netType < 3) {
               result = 201607;
            } else if (netOperator.equals("CT") && netType < 4) {
               result = 201608;
            }

            AuthLog.debug("JVerificationInterface", "check netOperator is :" + netOperator + ",  network type :" + netType + ",result：" + result + ",isMobileNetEnable:" + isMobileNetEnable);
         }

         // The report combines mobile-data state, Wi-Fi connection, network type and overall
         // pass/fail into one code.
         envReport.setEnvBit4(isMobileNetEnable);
         envReport.setEnvBit2(ManifestUtil.isWifiConnected(context));
         envReport.addEnvLevel(netType);
         envReport.setEnvBit1(result == 0);
         msg.what = envReport.getEnvCode();
         if (enableNotification) {
            envReport.report(context);
         }

         Log.i("JVerificationInterface", "" + result);
         return result;
      }
   }

   /**
    * If localInit fails, the callback gets (8004, "local init failed."). Otherwise the operator
    * cache is cleared, the lost callback is registered, and the timeout is normalized. In the
    * default process, ConfigInitCallback then runs preloadConfig, whose result
    * ConfigResultCallback turns into configInited and the final callback.
    */
   public void initAndConfig(final Context context, int timeout, final GenericCallback<String> callback) {
      InitReport initReport = new InitReport(System.currentTimeMillis() / 1000L);
      initReport.startTimer();
      if (!this.localInit(context)) {
         if (callback != null) {
            callback.onValue(8004, "local init failed.");
         }

      } else {
         OperatorUtils.clearOperatorCache(context);
         OperatorUtils.registerLostCallback(context);
         final int preloadTimeout = this.normalizeTimeout(timeout);
         this.runInMainProcess(this.context, new ConfigInitCallback(this, context, preloadTimeout, initReport, callback));
      }
   }

   /**
    * 10000 ms is already inside the accepted range, so normalizeTimeout leaves it unchanged.
    */
   public void initWithDefaultTimeout(Context context, GenericCallback<String> callback) {
      this.initAndConfig(context, 10000, callback);
   }

   public void executeTask(Runnable task) {
      this.workExecutor.execute(task);
   }

   /**
    * The gates run in this order: preconditions, prepareAuth, preLoginRunning (7002), then an
    * atomic claim of loginRunning (6004). Only the caller that flips loginRunning from false to
    * true reaches startLogin. Throwables anywhere are caught and logged without notifying the
    * listener.
    */
   public void loginAuth(final Context context, CallbackConfig config, final AuthListener listener) {
      try {
         int timeout = config.getTimeout();
         boolean timeoutCallback = config.isEnabled();
         final AuthListener<ActionCallback> eventListener = new AuthListener<>(config.getCallback(), AuthListener.ListenerType.AUTHPAGEEVENTLISTENER);
         int loginTimeout = this.normalizeTimeout(timeout);
         Handler handler = this.getHandler();
         final LoginSession verifyCall = new LoginSession(context, handler, LoginSession.SessionType.LoginAuth, System.currentTimeMillis() / 1000L, (long)loginTimeout);
         // The result is built from the session's app key, auth type, timeout and start time, and
         // attached to the session so LoginHandler can update it.
         AuthResult result = verifyCall.result = new AuthResult(verifyCall.appKey, verifyCall.authType, verifyCall.timeout, verifyCall.startTime);
         if (!this.checkPreconditions(context, listener, result)) {
            return;
         }

         if (!this.prepareAuth(listener, result)) {
            return;
         }

         if (this.preLoginRunning.get()) {
            result.code = 7002;
            result.message = "preLogin requesting, please try again later";
            listener.notifyResult(7002, "preLogin requesting, please try again later");
            result.report(context);
            return;
         }

         // getAndSet both tests and claims the flag, so two concurrent calls cannot both pass.
         if (this.loginRunning.getAndSet(true)) {
            result.code = 6004;
            result.message = "authorization requesting, please try again later";
            listener.notifyResult(6004, "authorization requesting, please try again later");
            result.report(context);
            return;
         }

         this.startLogin(listener, loginTimeout, timeoutCallback, eventListener, verifyCall);
      } catch (Throwable t) {
         AuthLog.debug("JVerificationInterface", "loginAuth error:" + t);
      }

   }

   /**
    * Starts a new VerifyHandlerThread when none exists or the old one has died, and builds a fresh
    * LoginHandler whenever the handler is missing or the thread was checked. If the thread's
    * looper is unavailable, the handler is bound to the main looper instead.
    */
   public Handler getHandler() {
      if (this.handler == null || this.verifyThread == null || !this.verifyThread.isAlive()) {
         if (this.verifyThread == null || !this.verifyThread.isAlive()) {
            this.verifyThread = new VerifyHandlerThread("VERIFY_HANDLE");
            this.verifyThread.start();
         }

         Looper looper = this.verifyThread.getLooper();
         if (looper == null) {
            looper = Looper.getMainLooper();
         }

         this.handler = new LoginHandler(looper);
      }

      return this.handler;
   }

   /**
    * Passes the same preconditions as loginAuth, then refuses with 6004 while a login runs and
    * claims preLoginRunning atomically. It enforces the daily limit and runs PreLoginTask on
    * singleExecutor under a watchdog on workExecutor. Every rejection after the claim releases
    * preLoginRunning; otherwise all later calls would get 7002.
    */
   public void preLogin(final Context context, int timeout, final AuthListener listener) {
      try {
         final int preLoginTimeout = this.normalizeTimeout(timeout);
         Handler handler = this.getHandler();
         final LoginSession preLoginCall = new LoginSession(context, handler, LoginSession.SessionType.PreLogin, System.currentTimeMillis() / 1000L, (long)preLoginTimeout);
         preLoginCall.result = new AuthResult(preLoginCall.appKey, preLoginCall.authType, preLoginCall.timeout, preLoginCall.startTime);
         preLoginCall.result.start();
         if (!this.checkPreconditions(context, listener, preLoginCall.result)) {
            return;
         }

         if (!this.prepareAuth(listener, preLoginCall.result)) {
            return;
         }

         AuthResult failResult;
         if (this.loginRunning.get()) {
            failResult = preLoginCall.result;
            failResult.code = 6004;
            failResult.message = "authorization requesting, please try again later";
            listener.notifyResult(6004, "authorization requesting, please try again later");
            preLoginCall.result.report(context);
            return;
         }

         if (this.preLoginRunning.getAndSet(true)) {
            failResult = preLoginCall.result;
            failResult.code = 7002;
            failResult.message = "preLogin requesting, please try again later";
            listener.notifyResult(7002, "preLogin requesting, please try again later");
            preLoginCall.result.report(context);
            return;
         }

         // At most 100 preLogin calls within 24 hours; the count is persisted between runs
         if (this.preLoginCount == 0) {
            this.preLoginStart = System.currentTimeMillis();
            String cache = OperatorCache.getInstance().getPreLoginCache(context);
            if (!TextUtils.isEmpty(cache)) {
               // pre_time is read through toString and parsed as a double, so the stored number is
               // accepted whatever JSON numeric type it comes back as.
               JSONObject json = new JSONObject(cache);
               String timeStr = json.get("pre_time").toString();
               int preLoginCount = json.getInt("pre_count");
               double time = Double.parseDouble(timeStr);
               long now = System.currentTimeMillis();
               // Trace with 8.64E7 ms, one day: a cache saved 3 hours ago with pre_count 40 makes
               // the count 41 and saves it. pre_count 101 is rejected with 7002. A cache older
               // than a day starts the count at 1.
               if (Math.abs(now - time) < 8.64E7D) {
                  if (preLoginCount > 100) {
                     this.preLoginRunning.set(false);
                     failResult = preLoginCall.result;
                     failResult.code = 7002;
                     failResult.message = "preLogin , The number of consumption is full today";
                     listener.notifyResult(7002, "preLogin , The number of consumption is full today");
                     preLoginCall.result.report(context);
                     return;
                  }

                  // preLoginCount is zero on this path, so the result is the stored count plus
                  // one.
                  this.preLoginCount = this.preLoginCount + (preLoginCount + 1);
               } else {
                  ++this.preLoginCount;
               }
            } else {
               ++this.preLoginCount;
            }

            this.savePreLoginInfo("JVerificationInterface", this.preLoginCount, context);
         } else {
            // Later calls count only in memory, from 0 again once a day has passed since the count
            // began. The count is saved before the check, so a rejected call still adds to it.
            if (System.currentTimeMillis() - this.preLoginStart >= 86400000L) {
               this.preLoginStart = System.currentTimeMillis();
               this.preLoginCount = 0;
            }
            ++this.preLoginCount;
            this.savePreLoginInfo("JVerificationInterface", this.preLoginCount, context);
            // Trace: the call that raises the count to 100 proceeds, and the one that raises it to
            // 101 is rejected.
            if (this.preLoginCount > 100) {
               this.preLoginRunning.set(false);
               failResult = preLoginCall.result;
               failResult.code = 7002;
               failResult.message = "preLogin , The number of consumption is full today";
               listener.notifyResult(7002, "preLogin , The number of consumption is full today");
               preLoginCall.result.report(context);
               return;
            }
         }

         this.scene = "prelogin_info";
         preLoginCall.setListener(new PairCallback() {
            public void onPairResult(int code, String message, String data) {
               AuthLog.debug("JVerificationInterface", "preLogin verifyCall done:" + preLoginCall);
               // The completion listener releases preLoginRunning before notifying, and passes the
               // session's extra value as a fourth argument.
               AuthManager.this.preLoginRunning.set(false);
               listener.notifyResult(code, message, data, preLoginCall.extra);
            }
         });
         AuthLog.debug("JVerificationInterface", "preLogin verifyCall:" + preLoginCall);
         preLoginCall.scheduleTimeout(2005, (long)preLoginTimeout);
         this.workExecutor.execute(new Runnable() {
            public void run() {
               // The watchdog blocks one workExecutor thread for up to preLoginTimeout while the
               // task runs on singleExecutor.
               FutureTask futureTask = new FutureTask(AuthManager.this.new PreLoginTask(preLoginCall));
               AuthManager.this.singleExecutor.execute(futureTask);

               try {
                  futureTask.get(preLoginTimeout, TimeUnit.MILLISECONDS);
               } catch (TimeoutException e) {
                  // Cancelling interrupts the task without failing the session, leaving the
                  // scheduled 2005 timeout to report.
                  futureTask.cancel(true);
               } catch (Throwable t) {
                  preLoginCall.fail(7001);
               }

            }
         });
      } catch (Throwable t) {
         AuthLog.exception("JVerificationInterface", "preLogin unknown error :", t);
      }

   }

   /**
    * Runs on the verify thread and ignores sessions already done. It maps msg.what to the final
    * code and a message, cancels the session's pending timeout, finishes the session, and forwards
    * it to mainHandler as message 12.
    */
   public class LoginHandler extends Handler {
      LoginHandler(Looper looper) {
         super(looper);
      }

      public void handleMessage(Message msg) {
         AuthLog.debug("JVerificationInterface", "login handler got msg:" + msg.what);
         final LoginSession session = (LoginSession)msg.obj;
         if (session.done) {
            AuthLog.debug("JVerificationInterface", "alreadyDone Login not send:" + msg.what);
         } else {
            boolean tokenEncryptFailed = false;
            // result.code keeps the raw message code, except that network codes become 2016 and an
            // encryption failure becomes 2014.
            session.result.code = msg.what;
            int code = msg.what;
            int envCode = msg.arg1;
            switch(msg.what) {
            case 2005:
               code = 2005;
               session.message = "request timeout";
               break;
            case 2006:
               code = 2006;
               session.message = "fetch config failed";
               break;
            case 2017:
               code = 2017;
               session.message = "carrier config invalid.";
               // An invalid carrier config triggers a background refetch; the session still ends
               // with 2017.
               AuthManager.this.executeTask(new Runnable() {
                  public void run() {
                     VerifyConfigManager.getInstance().fetchConfig(AuthManager.this.context, null);
                  }
               });
               break;
            // Success builds a JSON payload from the session, carrier, SIM and device details. It
            // encrypts the payload with AES, using as key characters 8 to 23 of the app-key hash.
            // The ciphertext replaces session.message as the token. An empty app key, or any
            // throwable while building, leaves uidToken empty and turns the result into 2014.
            case 6000:
               OperatorCache.getInstance().saveMobileDataAllow(AuthManager.this.context, true);
               String appKey = ReportSender.getAppKey();
               long uid = ReportSender.getUid();
               String uidToken = "";
               if (!TextUtils.isEmpty(appKey)) {
                  try {
                     JSONObject dataJson = new JSONObject();
                     dataJson.put("version", 6);
                     dataJson.put("appId", session.appId);
                     dataJson.put("uid", uid);
                     dataJson.put("token", session.message);
                     dataJson.put("carrier", session.result.carrier);
                     dataJson.put("gwAuth", session.gwAuth);
                     dataJson.put("platform", "a");
                     dataJson.put("time", System.currentTimeMillis() / 1000L);
                     dataJson.put("type", "login");
                     dataJson.put("sdk_ver", "3.0.1");
                     String si = SimInfoUtil.getSi(AuthManager.this.context, "");
                     if (!"".equals(si)) {
                        // The raw value is replaced by 16 characters of its hash, characters 8 to
                        // 23; an empty value stays empty.
                        String sis = HashUtil.hash(si);
                        si = sis.substring(8, 24);
                     }

                     dataJson.put("si", si);
                     String ci = SimInfoUtil.getCi(AuthManager.this.context, "");
                     if (!"".equals(ci)) {
                        String cis = HashUtil.hash(ci);
                        ci = cis.substring(8, 24);
                     }

                     dataJson.put("ci", ci);
                     String detailType = session.extra;
                     int tp = 0;

                     try {
                        if (!TextUtils.isEmpty(detailType)) {
                           // Asterisks are stripped and the number is shifted left by 2. For
                           // example, "*3*" becomes 3 and then 12, while non-numeric text leaves
                           // tp at 0.
                           detailType = detailType.replaceAll("\\*", "").trim();
                           tp = Integer.parseInt(detailType) << 2;
                        }
                     } catch (Throwable t) {
                        t.printStackTrace();
                     }

                     dataJson.put("tp", tp);
                     String deviceId = ReportSender.getDeviceId(AuthManager.this.context);
                     if (deviceId == null) {
                        deviceId = "";
                     }

                     dataJson.put("di", deviceId);
                     dataJson.put("sm", ManifestUtil.getSm(AuthManager.this.context, ""));
                     dataJson.put("sd", SimInfoUtil.getSd(AuthManager.this.context, ""));
                     dataJson.put("ip", OperatorCache.getInstance().getLastInitIp(AuthManager.this.context));
                     dataJson.put("core_sdk_ver", SdkConfig.coreVersion);
                     AuthLog.debug("JVerificationInterface", "code_login_succeed dataJson built");
                     String appKeyHash = HashUtil.hash(appKey);
                     String aesKey = appKeyHash.substring(8, 24);
                     uidToken = AesEncryptor.encrypt(dataJson.toString(), aesKey);
                  } catch (Throwable t) {
                     AuthLog.debug("JVerificationInterface", "token encrypt error:" + t.getMessage());
                  }
               } else {
                  AuthLog.debug("JVerificationInterface", "token not encrypted , appKey is:  " + appKey + " , uid is :  " + uid);
               }

               if (!TextUtils.isEmpty(uidToken)) {
                  session.message = uidToken;
               } else {
                  tokenEncryptFailed = true;
                  session.result.code = 2014;
                  session.result.message = "internal error while requesting token";
               }
               break;
            case 6001:
               // The same carrier code becomes 6001 during login and 7001 during preLogin. Any
               // other scene keeps 6001 with the session message unchanged.
               if ("logintoken_info".equals(AuthManager.this.scene)) {
                  code = 6001;
                  session.message = "fetch loginToken failed";
               } else if ("prelogin_info".equals(AuthManager.this.scene)) {
                  code = 7001;
                  session.message = "preLogin failed";
               }
               break;
            case 6002:
               code = 6002;
               session.message = "fetch loginToken canceled";
               break;
            case 6005:
               code = 6005;
               session.message = "login failed.Should invoke preLogin before loginAuth.";
               break;
            case 6006:
               code = 6006;
               session.message = "prelogin scrip expired.";
               break;
            case 7000:
               OperatorCache.getInstance().saveMobileDataAllow(AuthManager.this.context, true);
               session.message = "preLogin success";
               break;
            case 7001:
               code = 7001;
               session.message = "preLogin failed";
               break;
            case 201601:
            case 201602:
            case 201603:
            case 201604:
            case 201605:
            case 201606:
            case 201607:
            case 201608:
               // All eight environment codes collapse into 2016. The message keeps the original
               // code and the envCode from arg1.
               code = 2016;
               session.message = "network type not supported resultCode:  " + msg.what + " envCode:" + envCode;
               session.result.code = 2016;
            }

            // Removes any queued 2005 message for this session, so the timeout cannot arrive after
            // a real result.
            this.removeMessages(2005, session);
            session.finish();
            Message mainMsg = AuthManager.getInstance().mainHandler.obtainMessage();
            mainMsg.what = 12;
            mainMsg.obj = session;
            if (tokenEncryptFailed) {
               // Encryption failure overrides the mapped code, so the caller sees 2014 rather than
               // 6000.
               mainMsg.arg1 = 2014;
            } else {
               mainMsg.arg1 = code;
            }

            AuthManager.getInstance().mainHandler.sendMessage(mainMsg);
         }
      }
   }

   /**
    * Loads the server config for the login scene, then checks that the session's cache supports
    * login, failing with 4033 if not, and calls callPreLogin. A throwable from callPreLogin fails
    * the session with 7001 but still returns true. The watchdog only waits on the returned value
    * and never reads it.
    */
   private class PreLoginTask implements Callable {
      private LoginSession session;

      public PreLoginTask(LoginSession session) {
         this.session = session;
      }

      public Boolean runPreLogin() {
         try {
            boolean result = VerifyConfigManager.getInstance().loadServerConfig(true, "logintoken_info", this.session);
            if (!result) {
               return false;
            } else if (this.session == null) {
               return false;
            } else if (!this.session.cache.supports("logintoken_info")) {
               this.session.message = "appkey is not support login";
               this.session.fail(4033);
               return false;
            } else {
               String operator = OperatorUtils.getOperator(this.session.context);
               AuthLog.debug("JVerificationInterface", "android get net operator=" + operator);

               try {
                  AuthManager.this.callPreLogin(operator, this.session);
               } catch (Throwable t) {
                  AuthLog.error("JVerificationInterface", "android call preLogin throwable:" + t.getMessage());
                  this.session.fail(7001);
               }

               return true;
            }
         } catch (Throwable t) {
            AuthLog.errorTrace("JVerificationInterface", "run PreLoginTaskCallable error:", t);
            return false;
         }
      }

      public Object call() {
         return this.runPreLogin();
      }
   }

   /**
    * Catches throwables escaping the looper, so a failing message handler is logged instead of
    * crashing the process. The thread then ends, and the next getHandler call sees it is no longer
    * alive and starts a new one.
    */
   public static class VerifyHandlerThread extends HandlerThread {
      public VerifyHandlerThread(String name) {
         super(name);
      }

      public void run() {
         try {
            super.run();
         } catch (Throwable t) {
            AuthLog.error("JVerificationInterface", "handler thread run e:" + t);
         }

      }
   }
}
