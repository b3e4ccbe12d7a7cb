/*
 * Fetches a phone number ahead of login through the loaded CU-channel SDK, following the same
 * pattern as the CT helper. getInstance loads one SDK through CuSdkLoader, stores it by name in
 * static collections that all helpers share, then builds the concrete helper through the
 * registered CuAuthFactory. preGetPhoneInfo answers from a still-valid per-SIM cache when it can.
 * Otherwise it asks the configured channel's SDK, whose listener may retry another channel and, on
 * action 7000, keeps the token and caches the response.
 */
package carrier.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import app.auth.PairCallback;
import channel.AuthBase;
import channel.AuthListener;
import cn.jiguang.verifysdk.b.a_2.c_2;
import cn.jiguang.verifysdk.b.f_2;
import verify.core.AuthManager;
import verify.config.AuthResponse;
import report.EventReporter;
import unicom.CuSdkLoader;
import app.garrovia.AuthLog;
import app.garrovia.SimInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CuAuthHelper implements AuthProvider {
    public final Object lock = new Object();
    public Context context;
    public String token;
    /**
     * Unlike the CT helper, the cache comes from the field initializer, so it exists before any
     * subclass constructor body runs.
     */
    public PhoneInfoCache<AuthResponse> cache = new CuPhoneInfoCache();
    private static CuAuthHelper instance;
    private static ArrayList<String> channelNames = new ArrayList(2);
    /**
     * This map is protected, unlike the CT one, so subclasses can reach the loaded channel SDKs
     * directly.
     */
    protected static Map<String,  AuthBase> channelSdks = new HashMap(2);
    private static CuAuthHelper.CuAuthFactory factory;

    public static void setFactory(CuAuthHelper.CuAuthFactory f) {
        factory = f;
    }

    public static boolean checkAvailable(Context context) {
        CuAuthHelper helper = getInstance(context);
        return helper == null ? true : helper.checkLocal(context);
    }

    /**
     * Returns null when none of the three CU channel ids is supported. Otherwise it builds the
     * singleton under the class lock and leaves it null after any failure, so a later call tries
     * again.
     */
    public static CuAuthHelper getInstance(Context context) {
        if (!SdkSupport.isSupported(AuthBase.CU_CHANNEL) && !SdkSupport.isSupported(AuthBase.CU_CHANNEL_2) && !SdkSupport.isSupported(AuthBase.CU_CHANNEL_3)) {
            AuthLog.debug("CuAuthHelper", "isSupportLoacl CU false");
            return null;
        }
        else {
            if (instance == null) {
                synchronized(CuAuthHelper.class) {
                    if (instance == null) {
                        try {
                            AuthBase sdk = CuSdkLoader.getInstance(context);
                            if (sdk != null) {
                                // Each run of this block appends the SDK's name and replaces its
                                // map entry.
                                channelNames.add(sdk.getName());
                                channelSdks.put(sdk.getName(), sdk);
                            }
                        } catch (Throwable instanceError) {
                            // A failure while loading the SDK is only logged and setup continues;
                            // only a failure of that logging returns early, with the still-null
                            // instance.
                            try {
                                AuthLog.info("CuAuthHelper", instanceError.getLocalizedMessage() + ": cu instance exception");
                            } catch (Throwable logError) {
                                AuthLog.errorWithCause("CuAuthHelper", "init cucc sdk failed:", logError);
                                return instance;
                            }
                        }

                        try {
                            // A missing factory makes create throw here; the Throwable is logged
                            // and instance stays null.
                            if (channelNames.size() > 0) {
                                instance = factory.create(context);
                            } else {
                                AuthLog.debug("CuAuthHelper", "init Did not find cucc sdk all");
                            }
                        } catch (Throwable initError) {
                            AuthLog.errorWithCause("CuAuthHelper", "init cucc sdk failed:", initError);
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

    /**
     * Only the application context is kept, so a helper held in the static singleton does not keep
     * a shorter-lived context alive.
     */
    public CuAuthHelper(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }

    }

    public abstract void setAppId(String appId);

    public abstract boolean isAvailable();

    public abstract boolean checkLocal(Context context);

    public abstract void getPhoneInfo(f_2 session);

    public abstract void handleResult(PairCallback callback);

    public List<String> getChannelNames() {
        return channelNames;
    }

    public void clearPreGetCache() {
        this.cache.clear();
        EventReporter.report(3004, "清除预取号缓存", "CU");
    }

    /**
     * The first call normally passes a null config and a null listener; retries pass the next
     * config and the same listener, so one listener handles a whole chain of channels.
     */
    public void preGetPhoneInfo(c_2 channelConfig, final f_2 session, AuthListener listener) {
        AuthLog.info("CuAuthHelper", "CU start preGetPhoneInfo");
        final String simId = SimInfoUtil.getSimId(this.context);
        AuthResponse resp = this.cache.get(simId);
        int what;
        // A valid cached response fills the session and passes 7000 to session.h without any SDK
        // call.
        if (resp != null && this.cache.isValid(resp)) {
            EventReporter.report(3002, "预取号使用的是缓存", "CU", resp.supplier);
            session.l = resp.mobile;
            session.e.m.add(resp);
            session.e.c = resp.supplier;
            session.c = "CU";
            what = 7000;
            session.h(what);
        } else {
            Message msg = new Message();
            // msg.what is stored in session.p before the result is checked, and a nonzero result
            // ends the request.
            int checkResult = AuthManager.getInstance().checkVerifyEnable(this.context, false, msg);
            session.p = msg.what;
            if (checkResult != 0) {
                session.h(checkResult);
                return;
            }

            if (channelConfig == null) {
                channelConfig = session.h.b.g(null, true);
            }

            // With no config at all, a CU response with code 2006 is appended and 2017 is passed
            // to session.h; unlike the CT path, an empty b field is not rejected here.
            if (channelConfig == null) {
                resp = new AuthResponse("CU");
                resp.resultCode = 2006;
                resp.resultMsg = "fetch config failed";
                session.e.m.add(resp);
                what = 2017;
                session.h(what);
                return;
            }

            AuthListener listener1 = listener;
            if (listener == null) {
                listener1 = new AuthListener() {
                    @Override
                    public void onResult(String resultChannel, String resultData, int action, String appKey, int resultCode, String resultMsg, String requestId, String operatorType, String masked, Bundle bundle) {
                        try {
                            AuthLog.debug("CuAuthHelper", "cu preGetPhoneInfo channel=" + resultChannel + " ,what=" + action + " ,resultMsg=" + resultMsg + " ,resultData=" + resultData);
                            AuthResponse resp = new AuthResponse("CU");
                            resp.supplier = resultChannel;
                            resp.setResultWithMobile("CU", resultCode, resultMsg, requestId, operatorType, masked);
                            // Non-7000 actions may hand off to the next channel. After 6006 the
                            // cache is cleared, d is told the failing channel, and if g is 1 and
                            // the next config names another channel, this response is appended and
                            // that channel is requested with this listener.
                            if (7000 != action) {
                                if (6006 == action) {
                                    CuAuthHelper.this.clearPreGetCache();
                                }

                                session.h.b.d(resultChannel);
                                if (1 == session.h.b.g) {
                                    c_2 channelConfig = session.h.b.g(null, false);
                                    if (channelConfig != null && !resultChannel.equals(channelConfig.a)) {
                                        if (session.i) {
                                            AuthLog.warn("CuAuthHelper", "alreadyDone sendMsg1，cu preGetPhoneInfo channel=" + resultChannel + " ,what=" + action + " ,resultMsg=" + resultMsg + " ,resultData=" + resultData);
                                            return;
                                        }

                                        session.e.m.add(resp);
                                        session.e.c = channelConfig.a;
                                        CuAuthHelper.this.preGetPhoneInfo(channelConfig, session, this);
                                        return;
                                    }

                                    AuthLog.debug("CuAuthHelper", "cu preGetPhoneInfo cuInfo no!");
                                } else {
                                    AuthLog.debug("CuAuthHelper", "cu preGetPhoneInfo autoChannel != 1");
                                }
                            }

                            // session.f(2005) and the session.i check run only when no hand-off
                            // was started.
                            session.f(2005);
                            if (session.i) {
                                AuthLog.warn("CuAuthHelper", "alreadyDone sendMsg，cu preGetPhoneInfo channel=" + resultChannel + " ,what=" + action + " ,resultMsg=" + resultMsg + " ,resultData=" + resultData);
                                return;
                            }

                            session.e.c = resultChannel;
                            session.e.m.add(resp);
                            // Only 7000 keeps the token, caches the response under the SIM id
                            // captured when the request began, and sets session.c to CU; other
                            // actions store resultMsg in session.b.
                            if (7000 == action) {
                                CuAuthHelper.this.token = resp.token;
                                session.l = resp.mobile;
                                CuAuthHelper.this.cache.put(simId, resp);
                                session.c = "CU";
                            } else {
                                session.b = resp.resultMsg;
                            }

                            session.h(action);
                        } catch (Throwable error) {
                            // Any exception here ends the request with 7001 instead of reaching
                            // the SDK.
                            AuthLog.error("CuAuthHelper", "cucc getAccesscode e: " + error);
                            session.h(7001);
                        }

                    }
                };
            }

            AuthLog.info("CuAuthHelper", "config info :" + channelConfig);
            EventReporter.report(3003, "预取号调用", "CU", channelConfig.a);
            // A config that names a channel whose SDK was never loaded ends the request with 7001.
            AuthBase sdk = channelSdks.get(channelConfig.a);
            if (sdk != null) {
                sdk.setAuthListener(listener1);
                sdk.requestPhone(channelConfig.b, channelConfig.c, (int)session.m, null);
            } else {
                AuthLog.error("CuAuthHelper", "cucc preGetPhoneInfo no channel: " + channelConfig.a);
                session.h(7001);
            }

        }
    }

    /**
     * Supplies the concrete helper, and must be set through setFactory before getInstance first
     * finds a CU SDK.
     */
    public static  interface CuAuthFactory {
        CuAuthHelper create(Context context);
    }
}
