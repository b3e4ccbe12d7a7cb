/*
 * Runs the China Unicom one-tap login for a verify call in two phases. getPhoneInfo gets a
 * pre-login result, from the cache keyed by the SIM number or from preGetPhoneInfo with channel
 * fallback, then opens CtLoginActivity with operator "CU". handleResult then asks the chosen
 * channel's AuthBase to log in, while a main-thread message 2005 acts as a timeout that races the
 * listener's reply. verifyCall, channelConfig, loginCallback and done are shared by these
 * callbacks, the handler and abort/reset, which clear them under lock.
 */
package app.verify.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.auth.GenericCallback;
import app.auth.PairCallback;

import carrier.BaseCuAuthHelper;

import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.b.a_2.c_2;
import cn.jiguang.verifysdk.b.f_2;

import verify.config.AuthResponse;

import java.lang.ref.WeakReference;

import app.garrovia.AuthLog;
import app.garrovia.ManifestUtil;
import app.garrovia.SimInfoUtil;

import observer.AuthResultListener;

import report.EventReporter;

import sdk.AuthBase;
import sdk.AuthListener;

public class CuAuthHelper extends BaseCuAuthHelper {
    private WeakReference<AuthResultListener> listener;
    private PairCallback loginCallback;
    /**
     * Set by getPhoneInfo, nulled by abort or reset; handleResult dereferences it before any
     * check, so it must be set then.
     */
    private f_2 verifyCall;
    private String logo;
    /**
     * Config of the channel last tried; a is the supplier and the key into channelSdks, b and c
     * are passed on as appId and appSecret.
     */
    private c_2 channelConfig;
    /**
     * Set once a login reply is accepted and reset by getPhoneInfo; while true, abort only clears
     * state.
     */
    private boolean done = false;
    /**
     * Bound to the main looper, so timeout handling runs on the main thread whichever thread
     * called handleResult.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The outer check is repeated under lock because abort or reset may clear verifyCall
            // in between; loginCallback is nulled after use so the UI is told only once.
            if (msg.what == 2005 && verifyCall != null) {
                synchronized (lock) {
                    if (loginCallback != null) {
                        loginCallback.onPairResult(0, "", "");
                        loginCallback = null;
                    }
                    if (verifyCall != null) {
                        verifyCall.h(2005);
                    }
                }
            }
        }
    };

    public CuAuthHelper(Context context) {
        super(context);
    }

    @Override
    public void setListener(AuthResultListener authResultListener) {
        this.listener = new WeakReference<>(authResultListener);
    }

    @Override
    public void notifyResult(boolean isValid, GenericCallback<String> callback) {
        // Notifies at most once per setListener, since release runs right after.
        if (this.listener != null && this.listener.get() != null) {
            // 回调注册的监听器
            this.listener.get().notifyResult(isValid, callback);
            release();
        }
    }

    @Override
    public void release() {
        if (this.listener != null) {
            this.listener.clear();
            this.listener = null;
        }
    }

    /**
     * For a live call with no accepted reply (done false), records a CU response with code 6010
     * and the active channel in verifyCall.e.m, then passes stage to verifyCall.h; fields are
     * cleared either way.
     */
    @Override
    public void abort(int stage) {
        synchronized (lock) {
            if (verifyCall != null && !done) {
                if (stage == 6002) {
                    // 用户终止
                    verifyCall.b = "用户取消登录";
                } else if (stage == 6003) {
                    // UI 异常
                    verifyCall.b = "UI 资源加载异常";
                }
                verifyCall.e.c = channelConfig.a;
                verifyCall.c = "CU";
                // 手动补充联通 resp
                AuthResponse resp = new AuthResponse("CU");
                resp.setOperatorResult("CU", 6010, "用户取消登录", null);
                resp.supplier = channelConfig.a;
                verifyCall.e.m.add(resp);
                verifyCall.h(stage);
            }
            // With verifyCall null, a late login reply stops at the listener's null check and a
            // pending 2005 message does nothing.
            verifyCall = null;
            loginCallback = null;
        }
    }

    @Override
    public void markReady() {
        if (verifyCall != null) {
            verifyCall.j(1);
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            // Drops the call without passing any code to verifyCall.h.
            if (verifyCall != null) {
                verifyCall = null;
            }
            loginCallback = null;
        }
    }

    @Override
    public void onStop() {
    }


    @Override
    public void getPhoneInfo(f_2 ctx) {
        AuthLog.info("UICuAuthHelper", "start cu loginAuth");
        // Cleared per call so abort can report for the new call.
        done = false;
        this.verifyCall = ctx;
        // The SIM number keys this cache lookup and the save on a 7000 result.
        String phone = SimInfoUtil.getSimPhone(context);
        final AuthResponse authResponse = cache.getResponse(phone);
        if (authResponse != null && cache.isValid(authResponse)) {
            // A valid cache stands in for a prelogin; if ctx.i is set after ctx.f(2005), the cache
            // is dropped and 2005 passed on.
            ctx.f(2005);
            if (ctx.i) {
                cache.clear();
                ctx.h(2005);
                return;
            }
            String supplier = authResponse.supplier;
            if (TextUtils.isEmpty(supplier)) {
                cache.clear();
                ctx.h(2021);
                return;
            }
            // Sent before the channel lookup, so it is reported even when the lookup then fails
            // with 2021.
            EventReporter.report(3002, "预取号使用的是缓存", "CU", supplier);
            // Looks up the channel of the cached supplier; this path opens the page with only the
            // cached mobile number.
            c_2 channelConfig = ctx.h.b.g(supplier, true);
            if (channelConfig == null || TextUtils.isEmpty(channelConfig.b)) {
                cache.clear();
                ctx.h(2021);
                return;
            }
            this.channelConfig = channelConfig;
            startLoginActivity(channelConfig.b, channelConfig.c, authResponse.mobile);
            return;
        }
        // No usable cache: a missing config or empty b is recorded as a 2006 response and ends
        // with 2017 without a prelogin.
        c_2 channelConfig = ctx.h.b.g(null, true);
        if (channelConfig == null || TextUtils.isEmpty(channelConfig.b)) {
            AuthResponse resp = new AuthResponse("CU");
            resp.resultCode = 2006;
            resp.resultMsg = "fetch config failed";
            ctx.e.m.add(resp);
            ctx.h(2017);
            return;
        }
        this.channelConfig = channelConfig;
        preGetPhoneInfo(channelConfig, ctx, new AuthListener() {
            @Override
            public void onResult(String channel, String result, int preCode, String exType, int returnCode,
                                 String desc, String token, String operator, String mobile, Bundle extra) {
                try {
                    AuthLog.debug("UICuAuthHelper", "cu loginAuth preGetPhoneInfo=" + result);
                    // Unlike CtAuthHelper, ctx.f(2005) and the ctx.i check come after the retry
                    // decision, so a result that leads to a retry never reaches ctx.f; the retry
                    // branch checks ctx.i itself.
                    ctx.e.c = channel;
                    AuthResponse cuAuthResponse = new AuthResponse("CU");
                    cuAuthResponse.supplier = channel;
                    cuAuthResponse.setResultWithMobile("CU", returnCode, desc, token, operator, mobile);
                    // Any preCode but 7000 is a failure; 6006 also clears the pre-get cache.
                    if (7000 != preCode) {
                        if (6006 == preCode) {
                            clearPreGetCache();
                        }
                        // 预取号失败，自动切换模式下换一个通道重试
                        ctx.h.b.d(channel);
                        // A retry needs the field ctx.h.b.g equal to 1 and ctx.h.b.g(null, false)
                        // giving a different channel; the failed response stays in ctx.e.m and
                        // this listener is reused for the next attempt.
                        if (1 == ctx.h.b.g) {
                            c_2 newChannelConfig = ctx.h.b.g(null, false);
                            if (newChannelConfig != null && !channel.equals(newChannelConfig.a)) {
                                if (ctx.i) {
                                    AuthLog.warn("UICuAuthHelper", "alreadyDone sendMsg1，cu loginAuth preGetPhoneInfo=" + result);
                                    return;
                                }
                                ctx.e.m.add(cuAuthResponse);
                                CuAuthHelper.this.channelConfig = newChannelConfig;
                                preGetPhoneInfo(newChannelConfig, ctx, this);
                                return;
                            }
                        }
                    }
                    ctx.f(2005);
                    if (ctx.i) {
                        AuthLog.warn("UICuAuthHelper", "alreadyDone sendMsg，cu loginAuth preGetPhoneInfo=" + result);
                        return;
                    }
                    // 7000 caches the response, keeps its token in accessCode and opens the page;
                    // other codes are recorded and passed on with 7001 mapped to 6001, so 7001
                    // gives ctx.h(6001) and 6006 gives ctx.h(6006).
                    if (7000 == preCode) {
                        cache.save(phone, cuAuthResponse);
                        CuAuthHelper.this.accessCode = cuAuthResponse.token;
                        ctx.c = "CU";
                        startLoginActivity(CuAuthHelper.this.channelConfig.b, CuAuthHelper.this.channelConfig.c,
                                cuAuthResponse.mobile);
                    } else {
                        ctx.b = cuAuthResponse.resultMsg;
                        ctx.e.m.add(cuAuthResponse);
                        preCode = 7001 == preCode ? 6001 : preCode;
                        ctx.h(preCode);
                    }
                } catch (Throwable e) {
                    AuthLog.errorWithCause("UICuAuthHelper", "cucc getAccesscode3 e: ", e);
                    ctx.h(6001);
                }
            }
        });
    }

    /**
     * Builds the page intent with operator fixed to "CU" and no accessCode extra, using the
     * helper's own context.
     */
    private void startLoginActivity(String appId, String appSecret, String mobile) {
        try {
            // Stored on verifyCall before the start, so they stay set even if it throws.
            verifyCall.q = appId;
            verifyCall.l = mobile;

            Intent intent = new Intent();
            intent.setClass(this.context, CtLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mobile", mobile);
            intent.putExtra("operator", "CU");
            intent.putExtra("appId", appId);
            intent.putExtra("appSecret", appSecret);
            intent.putExtra("autoFinish", verifyCall.k);
            if (logo != null) {
                intent.putExtra("logo", logo);
            }
            this.context.startActivity(intent);
        } catch (Throwable e) {
            AuthLog.warnAlways("UICuAuthHelper", "CU startLoginActivity failed:" + e);
            // The page could not open, so the call ends as a UI failure.
            abort(6003);
        }
    }

    @Override
    public void setAppId(String appId) {
        this.logo = appId;
    }

    /**
     * Starts the real login on the channel picked in getPhoneInfo and hands its reply to
     * verifyCall and to loginCallback.
     */
    @Override
    public void handleResult(PairCallback loginCallback) {
        verifyCall.a();
        // 加入UI超时的处理
        handler.sendEmptyMessageDelayed(2005, verifyCall.m);
        this.loginCallback = loginCallback;

        verifyCall.e.j();
        AuthListener loginListener = new AuthListener() {
            @Override
            public void onResult(String channel, String result, int what, String exType,
                                 int resultCode, String resultMsg, String token, String unused,
                                 String traceId, Bundle extra) {
                String operator = "CU";
                try {
                    AuthLog.debug("UICuAuthHelper", "cu login channel=" + channel + " ,what=" + what + " ,resultMsg=" + resultMsg + " ,resultData=" + result);
                    handler.removeMessages(2005);
                    if (verifyCall == null) {
                        // loginAuth中途取消，返回mVerifyCall为null
                        AuthLog.info("UICuAuthHelper", "[loginAuth] mVerifyCall == null. when got cu resp. channel=" + channel + " ,what=" + what + " ,resultMsg=" + resultMsg + " ,resultData=" + result);
                        return;
                    }
                    // A reply that arrives once ctx.i is set is ignored.
                    if (verifyCall.i) {
                        AuthLog.info("UICuAuthHelper", "[loginAuth] is done. when got cu resp. channel=" + channel + " ,what=" + what + " ,resultMsg=" + resultMsg + " ,resultData=" + result);
                        return;
                    }
                    verifyCall.e.c = channel;
                    // Set before reporting, so a later abort adds no cancel record for a call that
                    // already has a reply.
                    done = true;
                    AuthResponse cuAuthResponse = new AuthResponse("CU");
                    cuAuthResponse.supplier = channel;
                    cuAuthResponse.setResultWithTrace("CU", resultCode, resultMsg, token, traceId);
                    String message;
                    // 6000 passes the token as message and, on AuthBase.DEFAULT_CHANNEL,
                    // overwrites the SIM number's cache entry with null; other codes pass
                    // resultMsg and take the operator from exType.
                    if (6000 == what) {
                        message = cuAuthResponse.token;
                        if (AuthBase.DEFAULT_CHANNEL.equals(channelConfig.a)) {
                            String phone = SimInfoUtil.getSimPhone(context);
                            cache.save(phone, null);
                        }
                    } else {
                        message = cuAuthResponse.resultMsg;
                        if (6006 == what) {
                            clearPreGetCache();
                        }
                        operator = exType;
                    }
                    // what is passed on unchanged, so 6000 stays 6000 and 6006 stays 6006; unlike
                    // the prelogin path, 7001 is not remapped here.
                    if (verifyCall != null) {
                        verifyCall.b = message;
                        verifyCall.e.c = channelConfig.a;
                        verifyCall.c = operator;
                        verifyCall.e.m.add(cuAuthResponse);
                        verifyCall.h(what);
                    }
                    // 通知UI处理
                    if (CuAuthHelper.this.loginCallback != null) {
                        CuAuthHelper.this.loginCallback.onPairResult(0, "", "");
                    }
                } catch (Throwable e) {
                    AuthLog.error("UICuAuthHelper", "cucc loginAuth e: " + e);
                    if (verifyCall != null) {
                        verifyCall.h(6001);
                    }
                }
            }
        };
        // Reads channelConfig.a before the null check below, so a null channelConfig throws here
        // instead of reaching the error branch.
        AuthBase authBase = channelSdks.get(channelConfig.a);
        // The AuthBase comes from channelSdks keyed by the config's a; it logs in with b and c and
        // verifyCall.m as the timeout, and loginListener receives the reply.
        if (authBase != null && channelConfig != null) {
            authBase.requestLogin(channelConfig.b, channelConfig.c, (int) verifyCall.m, null);
            authBase.setListener(loginListener);
            return;
        }
        // No SDK for the channel ends the call with 6001.
        AuthLog.error("UICuAuthHelper", "cucc loginAuth no channel: " + (channelConfig != null ? channelConfig.a : "CU"));
        if (verifyCall != null) {
            verifyCall.h(6001);
        }
    }

    @Override
    public boolean checkLocal(Context context) {
        try {
            // Without an instance the helper counts as usable; otherwise CtLoginActivity must be
            // declared in the manifest, and any throw counts as failure.
            if (!hasInstance()) {
                return true;
            }
            if (!ManifestUtil.hasActivity(context, CtLoginActivity.class)) {
                AuthLog.warnAlways("UICuAuthHelper", "AndroidManifest.xml missing required activity: " + CtLoginActivity.class.getCanonicalName());
                return false;
            }
            return true;
        } catch (Throwable e) {
            AuthLog.errorAlways("UICuAuthHelper", "hasActivityResolves", e);
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        // True from getPhoneInfo until abort or reset clears the call.
        return verifyCall != null;
    }
}
