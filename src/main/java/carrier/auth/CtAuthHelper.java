/*
 * Fetches a phone number ahead of login through whichever CT-channel SDK is loaded. getInstance
 * loads one channel SDK through CtAuthImpl and records it by name in static collections that every
 * helper shares. Only then does it ask the registered CtAuthFactory for the single concrete
 * helper. preGetPhoneInfo first serves a still-valid cached response for the current SIM.
 * Otherwise it checks that verification is enabled, picks a channel config and asks that channel's
 * SDK; the SDK's listener records the result, caches it on action 7000, and on other actions may
 * retry the next channel by calling preGetPhoneInfo again.
 */
package carrier.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import app.auth.PairCallback;
import channel.AuthBase;
import channel.AuthListener;
import cn.jiguang.verifysdk.b.a_2.c_2;
import cn.jiguang.verifysdk.b.f_2;
import verify.core.AuthManager;
import verify.config.AuthResponse;
import report.EventReporter;
import telecom.auth.CtAuthImpl;
import app.garrovia.AuthLog;
import app.garrovia.SimInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CtAuthHelper implements AuthProvider {
    public Context context;
    public PhoneInfoCache<AuthResponse> cache;
    private static volatile CtAuthHelper instance;
    /**
     * The channel names and SDKs are static, so every helper shares them, and getChannelNames
     * hands out this same list object.
     */
    private static ArrayList<String> channelNames = new ArrayList(2);
    private static Map<String,  AuthBase> channelSdks = new HashMap(2);
    /**
     * Must be set before getInstance first finds a channel; otherwise factory.create throws inside
     * the guarded block, the error is logged and no helper is created.
     */
    private static CtAuthHelper.CtAuthFactory factory;

    public static void setFactory(CtAuthHelper.CtAuthFactory f) {
        factory = f;
    }

    public static boolean checkAvailable(Context context) {
        CtAuthHelper helper = getInstance(context);
        return helper == null ? true : helper.checkLocal(context);
    }

    /**
     * Returns null at once when none of the three CT channel ids is supported. Otherwise it uses
     * double-checked locking on the volatile field, and a failed attempt leaves instance null so a
     * later call runs the whole setup again.
     */
    public static CtAuthHelper getInstance(Context context) {
        if (!SdkSupport.isSupported(AuthBase.CT_CHANNEL) && !SdkSupport.isSupported(AuthBase.CT_CHANNEL_2) && !SdkSupport.isSupported(AuthBase.CT_CHANNEL_3)) {
            AuthLog.debug("CtAuthHelper", "isSupportLoacl CT false");
            return null;
        }
        else {
            if (instance == null) {
                synchronized(CtAuthHelper.class) {
                    if (instance == null) {
                        try {
                            AuthBase sdk = CtAuthImpl.getInstance(context);
                            if (sdk != null) {
                                String name = sdk.getName();
                                // The name is checked before it is added, so a retry after a
                                // failed factory call does not list the same channel twice; the
                                // map put just replaces the entry.
                                if (!channelNames.contains(name)) {
                                    channelNames.add(name);
                                }
                                channelSdks.put(name, sdk);
                            }
                        } catch (Throwable instanceError) {
                            // A failure while loading the channel SDK is only logged and setup
                            // goes on to the factory step; if logging that failure itself throws,
                            // the method returns the still-null instance.
                            try {
                                AuthLog.info("CtAuthHelper", instanceError.getLocalizedMessage() + ": ct2 instance exception");
                            } catch (NoClassDefFoundError missingClass) {
                                AuthLog.info("CtAuthHelper", "init Did not find ctcc sdk");
                                return instance;
                            } catch (Throwable logError) {
                                AuthLog.errorWithCause("CtAuthHelper", "init ctcc sdk failed:", logError);
                                return instance;
                            }
                        }

                        try {
                            // The helper is built only when at least one channel name is known,
                            // which may come from an earlier attempt because the lists survive
                            // failures.
                            if (channelNames.size() > 0) {
                                instance = factory.create(context);
                            } else {
                                AuthLog.debug("CtAuthHelper", "init Did not find ctcc sdk all");
                            }
                        } catch (NoClassDefFoundError missingClass) {
                            AuthLog.info("CtAuthHelper", "init Did not find ctcc sdk");
                        } catch (Throwable initError) {
                            AuthLog.errorWithCause("CtAuthHelper", "init ctcc sdk failed:", initError);
                        }
                    }
                }
            }

            return instance;
        }
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public CtAuthHelper() {
        this.cache = new CipherReflector();
        if (this.context != null) {
            this.context = this.context.getApplicationContext();
        }
    }

    public abstract void setAppId(String appId);

    public abstract boolean isAvailable();

    public abstract boolean checkLocal(Context context);

    public abstract void getPhoneInfo(Context context, f_2 session);

    public abstract void handleResult(PairCallback callback);

    public List<String> getChannelNames() {
        return channelNames;
    }

    public void clearPreGetCache() {
        this.cache.clear();
        EventReporter.report(3004, "清除预取号缓存", "CT");
    }

    /**
     * The first call normally passes a null config and a null listener; retries pass the next
     * config and the listener itself, so one listener serves a whole chain of channels.
     */
    public void preGetPhoneInfo(Context context, c_2 channelConfig, final f_2 session, AuthListener listener) {
        AuthLog.info("CtAuthHelper", "CT start preGetPhoneInfo");
        // The SIM id is the cache key, and the listener below also captures it to store a fresh
        // response.
        final String simId = SimInfoUtil.getSimId(context);
        AuthResponse resp = this.cache.get(simId);
        // A cached response counts only if the cache also judges it still valid; then the session
        // is filled from it and 7000 is passed to session.h without calling any SDK.
        if (resp != null && this.cache.isValid(resp)) {
            EventReporter.report(3002, "预取号使用的是缓存", "CT", resp.supplier);
            session.l = resp.mobile;
            session.e.m.add(resp);
            session.c = "CT";
            session.e.c = resp.supplier;
            session.h(7000);
        } else {
            Message msg = new Message();
            // The check reports both through its return value and through msg.what, which is
            // copied to session.p either way; any nonzero return ends the request here.
            int checkResult = AuthManager.getInstance().checkVerifyEnable(context, false, msg);
            session.p = msg.what;
            if (checkResult != 0) {
                session.h(checkResult);
            } else {
                if (channelConfig == null) {
                    channelConfig = session.h.b.j(null, true);
                }

                if (channelConfig != null && !TextUtils.isEmpty(channelConfig.b)) {
                    AuthListener listener1 = listener;
                    if (listener == null) {
                        listener1 = new AuthListener() {
                            @Override
                            public void onResult(String resultChannel, String resultData, int action, String appKey, int resultCode, String resultMsg, String requestId, String operatorType, String masked, Bundle bundle) {
                                try {
                                    // session.f(2005) runs for every result before the session.i
                                    // check, so it also runs for results that arrive after the
                                    // session is marked done.
                                    session.f(2005);
                                    AuthLog.debug("CtAuthHelper", "ct prelogin get result:" + resultData);
                                    AuthLog.debug("CtAuthHelper", "ct prelogin get channel:" + resultChannel);
                                    AuthLog.debug("CtAuthHelper", "ct prelogin get what:" + action);
                                    AuthLog.debug("CtAuthHelper", "ct prelogin get resultMsg:" + resultMsg);
                                    if (session.i) {
                                        AuthLog.warn("CtAuthHelper", "alreadyDone sendMsg，ct prelogin get result:" + resultData + "，resultMsg:" + resultMsg);
                                        return;
                                    }

                                    session.e.c = resultChannel;
                                    AuthResponse resp = new AuthResponse("CT");
                                    resp.supplier = resultChannel;
                                    // The optional bundle may carry a ct2_gwAuth value that is
                                    // stored with the result; a null bundle just gives null.
                                    String ct2_gwAuth = bundle == null ? null : bundle.getString("ct2_gwAuth");
                                    resp.setCtResultChecked("CT", resultCode, resultMsg, requestId, operatorType, appKey, ct2_gwAuth);
                                    // Any action other than 7000 may move on to another channel.
                                    // Example: channel A returns 6006, so the cache is cleared and
                                    // d(A) is called; if g is 1 and the next config names channel
                                    // B, this response is appended, session.e.c becomes B, and B
                                    // is requested with this same listener.
                                    if (7000 != action) {
                                        if (6006 == action) {
                                            CtAuthHelper.this.clearPreGetCache();
                                        }

                                        session.h.b.d(resultChannel);
                                        if (1 == session.h.b.g) {
                                            c_2 channelConfig = session.h.b.j(null, false);
                                            if (channelConfig != null && !resultChannel.equals(channelConfig.a)) {
                                                if (session.i) {
                                                    AuthLog.warn("CtAuthHelper", "alreadyDone sendMsg1，cu preGetPhoneInfo channel=" + resultChannel + " ,what=" + action + " ,resultMsg=" + resultMsg + " ,resultData=" + resultData);
                                                    return;
                                                }

                                                session.e.m.add(resp);
                                                session.e.c = channelConfig.a;
                                                CtAuthHelper.this.preGetPhoneInfo(context, channelConfig, session, this);
                                                return;
                                            }

                                            AuthLog.debug("CtAuthHelper", "ct preGetPhoneInfo ctInfo no!");
                                        } else {
                                            AuthLog.debug("CtAuthHelper", "ct preGetPhoneInfo autoChannel != 1");
                                        }
                                    }

                                    session.e.m.add(resp);
                                    // Only 7000 results are cached, under the SIM id read when the
                                    // request began; other actions store resultMsg in session.b
                                    // instead.
                                    if (7000 == action) {
                                        CtAuthHelper.this.cache.put(simId, resp);
                                        session.l = resp.mobile;
                                        session.c = resp.operator;
                                    } else {
                                        session.b = resultMsg;
                                    }

                                    session.h(action);
                                } catch (Throwable error) {
                                    // Any exception while handling a result, including one from
                                    // the retry call, ends the request with 7001 rather than
                                    // propagating into the SDK.
                                    AuthLog.error("CtAuthHelper", "ct prelogin e: " + error);
                                    session.h(7001);
                                }

                            }
                        };
                    }

                    String channel = channelConfig.a;
                    AuthBase sdk = channelSdks.get(channel);
                    AuthLog.info("CtAuthHelper", "config info :" + channelConfig);
                    AuthLog.info("CtAuthHelper", "CT SIZE:" + channelSdks.size());
                    EventReporter.report(3003, "预取号调用", "CT", channel);
                    // The listener is attached before the request is sent, so an SDK answering
                    // at once finds it.
                    sdk.setAuthListener(listener1);
                    // requestPhone receives the config's b and c values and session.m narrowed to
                    // int, and the outcome comes back through listener1.
                    sdk.requestPhone(channelConfig.b, channelConfig.c, (int)session.m, null);
                } else {
                    // A missing config, or one whose b field is empty, appends a CT response with
                    // code 2006 and passes 2017 to session.h.
                    AuthResponse fail = new AuthResponse("CT");
                    fail.resultCode = 2006;
                    fail.resultMsg = "fetch config failed";
                    session.e.m.add(fail);
                    session.h(2017);
                }

            }
        }
    }

    public static  interface CtAuthFactory {
        CtAuthHelper create(Context context);
    }
}
