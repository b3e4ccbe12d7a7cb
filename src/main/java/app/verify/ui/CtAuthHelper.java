/*
 * Runs the China Telecom one-tap login for a verify call. getPhoneInfo either reuses a valid
 * cached pre-login response for the SIM's number or runs preGetPhoneInfo, retrying on another
 * channel when allowed, and on success opens CtLoginActivity. handleResult later turns the cached
 * response into the final result through verifyCall.h, while abort and reset drop the call.
 * verifyCall, channelConfig and loginCallback are shared by these paths, and abort and reset clear
 * them under lock. getPhoneInfo must run first, since the other methods act only when verifyCall
 * is set.
 */
package app.verify.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.auth.GenericCallback;
import app.auth.PairCallback;

import carrier.BaseCtAuthHelper;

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

import sdk.AuthListener;

/**
 * 中国电信一键登录的 UI 流程：预取号成功后拉起登录页
 */
public class CtAuthHelper extends BaseCtAuthHelper {
    /**
     * Held by abort and reset so that checking and clearing verifyCall and loginCallback happen as
     * one step.
     */
    private final Object lock = new Object();
    /**
     * Held weakly so this helper does not keep the listener alive; notifyResult does nothing once
     * it has been collected.
     */
    private WeakReference<AuthResultListener> listener;
    private PairCallback loginCallback;
    /**
     * The call in progress: set by getPhoneInfo and nulled by abort or reset, and isAvailable
     * reports whether it is set.
     */
    private f_2 verifyCall;
    /**
     * Config of the channel last tried; its a is recorded as the supplier, and b and c are passed
     * to the login page as appId and appSecret.
     */
    private c_2 channelConfig;
    /**
     * Filled by setAppId and sent as the "logo" extra only when non-null.
     */
    private String logo;
    /**
     * Reset to false by each getPhoneInfo; while true, abort only clears state and reports
     * nothing.
     */
    private boolean cancelled = false;

    @Override
    public void setListener(AuthResultListener authResultListener) {
        this.listener = new WeakReference<>(authResultListener);
    }

    @Override
    public void notifyResult(boolean isValid, GenericCallback<String> callback) {
        // Each registration is notified at most once, because release drops the reference right
        // after the call; a second notifyResult does nothing until setListener runs again.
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
     * For a live call, records a synthetic CT response with code 6010 and the active channel in
     * verifyCall.e.m before passing stage to verifyCall.h; verifyCall and loginCallback are
     * cleared either way.
     */
    @Override
    public void abort(int stage) {
        synchronized (lock) {
            if (verifyCall != null && !cancelled) {
                // Any other stage keeps whatever message verifyCall.b already held.
                if (stage == 6002) {
                    // 用户终止
                    verifyCall.b = "用户取消登录";
                } else if (stage == 6003) {
                    // UI 异常
                    verifyCall.b = "UI 资源加载异常";
                }
                // Assumes channelConfig was set by getPhoneInfo; it is only non-null after a
                // channel was resolved there.
                verifyCall.e.c = channelConfig.a;
                verifyCall.c = "CT";
                // 手动补充电信 resp
                AuthResponse resp = new AuthResponse("CT");
                resp.setOperatorResult("CT", 6010, "用户取消登录", null);
                resp.supplier = channelConfig.a;
                verifyCall.e.m.add(resp);
                verifyCall.h(stage);
            }
            // Cleared even when nothing was reported, so a second abort, or a handleResult that
            // comes later, finds no call.
            verifyCall = null;
            loginCallback = null;
        }
    }

    @Override
    public void markReady() {
        // Does nothing unless a call is in progress.
        if (verifyCall != null) {
            verifyCall.j(1);
        }
    }

    @Override
    public void reset() {
        // Unlike abort, drops the call without passing any code to verifyCall.h.
        synchronized (lock) {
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
    public void getPhoneInfo(Context context, f_2 ctx) {
        AuthLog.info("UICtAuthHelper", "CT start loginAuth");
        // Stored for handleResult, which reads the SIM number from this.context.
        this.context = context;
        this.cancelled = false;
        this.verifyCall = ctx;
        // The SIM's phone number keys the pre-login cache, both for this lookup and for the save
        // after a 7000 result.
        String phone = SimInfoUtil.getSimPhone(context);
        final AuthResponse authResponse = cache.getResponse(phone);
        if (authResponse != null && cache.isValid(authResponse)) {
            // The cached response stands in for a prelogin; if ctx.i is set after ctx.f(2005), the
            // cache is dropped and 2005 passed on instead of opening the page.
            ctx.f(2005);
            if (ctx.i) {
                cache.clear();
                ctx.h(2005);
                return;
            }
            String supplier = authResponse.supplier;
            // A cached response without a supplier can't be matched to a channel, so the cache is
            // discarded and the call ends with 2021.
            if (TextUtils.isEmpty(supplier)) {
                cache.clear();
                ctx.h(2021);
                return;
            }
            // The cached supplier selects the channel that produced the response; true here and
            // false in the retry path are passed unchanged to ctx.h.b.j.
            c_2 channelConfig = ctx.h.b.j(supplier, true);
            if (channelConfig == null || TextUtils.isEmpty(channelConfig.b)) {
                cache.clear();
                ctx.h(2021);
                return;
            }
            this.channelConfig = channelConfig;
            EventReporter.report(3002, "预取号使用的是缓存", "CT", supplier);
            startLoginActivity(context, channelConfig.b, channelConfig.c, authResponse);
            return;
        }
        // No usable cache, so a config is requested with no preferred supplier; a missing config
        // or empty b is recorded as a 2006 response and ends with 2017 without any prelogin.
        c_2 channelConfig = ctx.h.b.j(null, true);
        if (channelConfig == null || TextUtils.isEmpty(channelConfig.b)) {
            AuthResponse resp = new AuthResponse("CT");
            resp.resultCode = 2006;
            resp.resultMsg = "fetch config failed";
            ctx.e.m.add(resp);
            ctx.h(2017);
            return;
        }
        this.channelConfig = channelConfig;
        // The listener passes itself on retry, so it may run once per channel tried, and
        // channelConfig always names the channel of the latest attempt.
        preGetPhoneInfo(context, channelConfig, ctx, new AuthListener() {
            @Override
            public void onResult(String channel, String result, int preCode, String exType,
                                 int returnCode, String desc, String token, String operator,
                                 String traceId, Bundle extra) {
                try {
                    // Runs before the ctx.i check, so it happens even for results that are then
                    // dropped.
                    ctx.f(2005);
                    AuthLog.debug("UICtAuthHelper", "ct loginAuth prelogin get result:" + result);
                    AuthLog.debug("UICtAuthHelper", "ct loginAuth prelogin get channel:" + channel);
                    if (ctx.i) {
                        AuthLog.warn("UICtAuthHelper", "alreadyDone sendMsg，ct loginAuth prelogin get result:" + result + ",resultMsg:" + desc);
                        return;
                    }
                    ctx.e.c = channel;
                    AuthResponse ctAuthResponse = new AuthResponse("CT");
                    ctAuthResponse.supplier = channel;
                    String gwAuth = null;
                    if (extra != null) {
                        // Optional; without extra the response's gwAuth is passed as null.
                        gwAuth = extra.getString("ct2_gwAuth");
                    }
                    ctAuthResponse.setCtResultChecked(
                            "CT", returnCode, desc, token, operator, exType, gwAuth);
                    // Any preCode other than 7000 is a failure; 6006 also clears the pre-get cache
                    // before a channel switch is considered.
                    if (7000 != preCode) {
                        if (6006 == preCode) {
                            clearPreGetCache();
                        }
                        // 预取号失败，自动切换模式下换一个通道重试
                        AuthLog.debug("UICtAuthHelper", "ct loginAuth fail:");
                        ctx.h.b.d(channel);
                        // A retry needs ctx.h.b.g equal to 1 and a next config for a different
                        // channel; the failed response is kept in ctx.e.m and the method returns,
                        // so this attempt's code is never passed to ctx.h.
                        if (1 == ctx.h.b.g) {
                            c_2 newChannelConfig = ctx.h.b.j(null, false);
                            AuthLog.debug("UICtAuthHelper", "ct loginAuth autoChange :" + newChannelConfig);
                            if (newChannelConfig != null && !channel.equals(newChannelConfig.a)) {
                                if (ctx.i) {
                                    AuthLog.warn("UICtAuthHelper", "alreadyDone sendMsg1，ct preGetPhoneInfo channel=" + channel + " ,what=" + preCode + " ,resultMsg=" + desc + " ,resultData=" + result);
                                    return;
                                }
                                CtAuthHelper.this.channelConfig = newChannelConfig;
                                ctx.e.m.add(ctAuthResponse);
                                preGetPhoneInfo(context, newChannelConfig, ctx, this);
                                return;
                            }
                        }
                    }

                    // Reached when no retry happened: 7000 caches the response and opens the page,
                    // any other code is recorded and passed on with 7001 mapped to 6001, so 7001
                    // gives ctx.h(6001) while 6006 gives ctx.h(6006).
                    if (7000 == preCode) {
                        cache.save(phone, ctAuthResponse);
                        ctx.c = ctAuthResponse.operator;
                        startLoginActivity(context, CtAuthHelper.this.channelConfig.b,
                                CtAuthHelper.this.channelConfig.c, ctAuthResponse);
                    } else {
                        ctx.e.m.add(ctAuthResponse);
                        ctx.b = desc;
                        ctx.h(7001 == preCode ? 6001 : preCode);
                    }
                } catch (Throwable e) {
                    // Any throw inside the callback ends the call with 6001.
                    AuthLog.error("UICtAuthHelper", "ct loginAuth prelogin e: " + e);
                    ctx.h(6001);
                }

            }
        });
    }

    /**
     * Opens CtLoginActivity in a new task, since the context may not be an activity. A failure to
     * open it ends the verify call with 6003.
     */
    private void startLoginActivity(Context context, String appId, String appSecret, AuthResponse resp) {
        try {
            // Filled before the intent is built, so the call keeps appId, number and supplier even
            // if the start throws.
            verifyCall.q = appId;
            verifyCall.l = resp.mobile;
            verifyCall.e.c = resp.supplier;

            Intent intent = new Intent();
            intent.setClass(context, CtLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mobile", resp.mobile);
            intent.putExtra("operator", resp.operator);
            intent.putExtra("appId", appId);
            // The prelogin token reaches the page as accessCode; CuAuthHelper sends no such extra.
            intent.putExtra("accessCode", resp.token);
            intent.putExtra("appSecret", appSecret);
            intent.putExtra("autoFinish", verifyCall.k);
            if (logo != null) {
                intent.putExtra("logo", logo);
            }
            context.startActivity(intent);
        } catch (Throwable e) {
            AuthLog.warnAlways("UICtAuthHelper", "CT startLoginActivity failed:" + e);
            // The page could not open, so the call ends as a UI failure.
            abort(6003);
        }

    }

    @Override
    public void setAppId(String appId) {
        // The value is kept only for the intent's "logo" extra.
        this.logo = appId;
    }

    /**
     * Completes login from the cached prelogin response: a non-empty token fills verifyCall's
     * token, gwAuth, operator and supplier and passes 6000, otherwise 6006. loginCallback then
     * gets (0, "", "") and the pre-get cache is cleared, also when verifyCall is null.
     */
    @Override
    public void handleResult(PairCallback loginCallback) {
        try {
            String phone = SimInfoUtil.getSimPhone(context);
            if (verifyCall != null) {
                verifyCall.a();
                AuthResponse ctAuthResponse = cache.getResponse(phone);
                // 重置回调状态
                verifyCall.e.j();
                if (ctAuthResponse != null && !TextUtils.isEmpty(ctAuthResponse.token)) {
                    verifyCall.e.m.add(ctAuthResponse);
                    verifyCall.b = ctAuthResponse.token;
                    verifyCall.d = ctAuthResponse.gwAuth;
                    verifyCall.c = ctAuthResponse.operator;
                    verifyCall.e.c = ctAuthResponse.supplier;
                    verifyCall.h(6000);
                } else {
                    AuthLog.error("UICtAuthHelper", "ct login e . prelogin result invalid . " + ctAuthResponse);
                    verifyCall.h(6006);
                }
            } else {
                AuthLog.warnAlways("UICtAuthHelper", "ct login . verifyCall is null . give up to login");
            }
            this.loginCallback = loginCallback;
            if (loginCallback != null) {
                loginCallback.onPairResult(0, "", "");
            }
            // Runs after the callback, whether the outcome was 6000, 6006 or no call at all.
            clearPreGetCache();
        } catch (Throwable e) {
            AuthLog.error("UICtAuthHelper", "ct login e: " + e);
            if (verifyCall != null) {
                verifyCall.h(6001);
            }
        }
    }

    @Override
    public boolean checkLocal(Context context) {
        try {
            // Without an instance there is nothing to check, so the helper counts as usable;
            // otherwise CtLoginActivity must be declared in the manifest, and any throw counts as
            // failure.
            if (!hasInstance()) {
                return true;
            }
            if (!ManifestUtil.hasActivity(context, CtLoginActivity.class)) {
                AuthLog.warnAlways("UICtAuthHelper", "AndroidManifest.xml missing required activity: " + CtLoginActivity.class.getCanonicalName());
                return false;
            }
            return true;
        } catch (Throwable e) {
            AuthLog.errorAlways("UICtAuthHelper", "hasActivityResolves", e);
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        // True from getPhoneInfo until abort or reset clears the call.
        return verifyCall != null;
    }
}
