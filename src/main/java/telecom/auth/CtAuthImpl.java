/*
 * Adapts CtSdk to the AuthBase interface as a two-step flow: a pre-login request, then a login.
 * getInstance lazily builds one shared instance and keeps the application context in a static
 * field; it returns null if CtSdk cannot be loaded. init stores the app id and secret.
 * preGetPhoneInfo initialises CtSdk with them and requests a pre-login, saving accessCode, gwAuth
 * and operatorType from the response. login reads those saved values once and clears them. Both
 * steps report through AuthListener.onResult with an SDK-level result code.
 */
package telecom.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import auth.AuthBase;
import auth.AuthListener;

import ctsdk.CtSdk;
import ctsdk.ErrorCallback;
import ctsdk.ResultCallback;
import ctsdk.TimeoutConfig;

import java.util.ArrayList;
import java.util.List;

import app.garrovia.AuthLog;

import org.json.JSONObject;

public class CtAuthImpl extends AuthBase {
    /**
     * Static and written only by getInstance, so it is shared by every caller and holds the
     * application context rather than the caller's context.
     */
    protected static Context appContext;
    private static AuthBase instance;
    private CtSdk ctSdk;
    private String appId;
    private String appSecret;
    private String accessCode;
    private String gwAuth;
    private String operatorType;
    private String loginAppId;
    private String loginAppSecret;

    protected static final String TAG = AuthBase.CT2_TYPE;

    /**
     * If construction fails, instance stays null, so every later call retries the whole creation.
     */
    public static AuthBase getInstance(Context context) {
        if (instance == null) {
            synchronized (CtAuthImpl.class) {
                if (instance == null) {
                    try {
                        CtSdk sdk = CtSdk.getInstance();
                        // Called only to create the TaskExecutor singleton; the returned object is
                        // discarded.
                        TaskExecutor.getInstance();
                        CtAuthImpl impl = new CtAuthImpl();
                        impl.ctSdk = sdk;
                        appContext = context.getApplicationContext();
                        instance = impl;
                    } catch (NoClassDefFoundError e) {
                        AuthLog.debug("Ct2AuthImpl", "init Did not find ct sdk " + TAG);
                    } catch (Throwable e) {
                        AuthLog.error("Ct2AuthImpl", "init ct sdk failed:", e);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public void init(String appId, String appSecret, int keepTime, Bundle pageInfo) {
        // Only appId and appSecret are kept; they feed the ctSdk.init calls in preGetPhoneInfo and
        // isMobileDataEnabled, so init must run before either of them.
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void preGetPhoneInfo(AuthListener listener) {
        AuthLog.debug("Ct2AuthImpl", "preGetPhoneInfo appId: " + appId);
        // CtSdk is initialised again on every pre-login with the currently stored credentials.
        ctSdk.init(
                appContext,
                appId,
                appSecret,
                new ErrorCallback() {
                    @Override
                    public void onError(String tag, String message, Throwable throwable) {
                        AuthLog.warn(tag, message + " throwable = " + throwable.getMessage());
                    }

                    @Override
                    public void onInfo(String tag, String message) {
                        AuthLog.info(tag, message);
                    }
                });
        TimeoutConfig timeoutConfig = new TimeoutConfig(10000, 10000, 20000);
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(String result) {
                try {
                    AuthLog.debug("Ct2AuthImpl", "onResult:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt returns 0 when "result" is absent, which is the success value, so
                    // success also depends on the operator type and token checks below.
                    int resultCode = jsonObject.optInt("result");
                    String msg = jsonObject.optString("msg");
                    JSONObject data = jsonObject.optJSONObject("data");
                    String token = null;
                    String phoneNum = null;
                    String operatorType = null;
                    if (data != null) {
                        token = data.optString("accessCode");
                        accessCode = token;
                        phoneNum = data.optString("number");
                        operatorType = data.optString("operatorType");
                        // The local operatorType shadows the field, so the qualified name is
                        // needed to store it for login.
                        CtAuthImpl.this.operatorType = operatorType;
                        // When "data" is missing, accessCode, gwAuth and operatorType keep
                        // whatever an earlier pre-login stored.
                        gwAuth = data.optString("gwAuth");
                        AuthLog.info(
                                "Ct2AuthImpl",
                                "[parseLoginAccessCodeFromCt] ct prelogin expire time = "
                                        + data.optInt("expiredTime"));
                    }
                    // Success requires all three conditions: result code 0, operator equal to
                    // AuthBase.OPERATOR_CT, and a non-empty accessCode.
                    boolean success =
                            resultCode == 0 && AuthBase.OPERATOR_CT.equals(operatorType) && !TextUtils.isEmpty(token);
                    // Example mappings: a result of 0 with OPERATOR_CT and a token gives 7000;
                    // -20005 gives 2017; 30901 gives 6006; 0 with an empty token gives 7001.
                    int code =
                            success
                                    ? 7000
                                    : ignoredErrorCodes.contains(resultCode)
                                            ? 2017
                                            : resultCode == 30901 ? 6006 : 7001;
                    Bundle bd = new Bundle();
                    // The bundle carries the gwAuth field, which may date from an earlier
                    // pre-login if this response had no data.
                    bd.putString("ct2_gwAuth", gwAuth);
                    listener.onResult(
                            TAG, result, code, operatorType, resultCode, msg, token, phoneNum, null,
                            bd);
                } catch (Throwable e) {
                    AuthLog.warn("Ct2AuthImpl", "ct prelogin e: " + e);
                    String message = e.getMessage();
                    // Reached for instance when result is not valid JSON; it reports 7001 with
                    // result code -1 and empty strings.
                    listener.onResult(TAG, result, 7001, "", -1, message, "", "", "", null);
                }
            }
        };
        ctSdk.requestPreLogin(timeoutConfig, resultCallback);
    }

    @Override
    public void login(AuthListener listener) {
        // The values are copied and the fields cleared, so each pre-login result can be used by
        // only one login; a second login reports 6006.
        String accessCode = this.accessCode;
        String gwAuth = this.gwAuth;
        String operatorType = this.operatorType;
        this.accessCode = null;
        this.gwAuth = null;
        this.operatorType = null;
        AuthLog.debug("Ct2AuthImpl", "login appId: " + loginAppId + " appSecret:" + loginAppSecret);
        // 6000 is reported when both saved values are present.
        int code = 6000;

        Bundle bd = null;
        // A missing accessCode or a missing gwAuth gives 6006 with a null bundle.
        if (TextUtils.isEmpty(accessCode) || TextUtils.isEmpty(gwAuth)) {
            AuthLog.warn("Ct2AuthImpl", "ct login e . prelogin result invalid . ");
            code = 6006;
        } else {

            bd = new Bundle();
            bd.putString("ct2_gwAuth", gwAuth);
        }

        listener.onResult(TAG, "", code, operatorType, 0, "", accessCode, "", "", bd);
    }

    /**
     * Re-initialises CtSdk with the stored credentials before asking it for the mobile data state.
     */
    public boolean isMobileDataEnabled() {
        ctSdk.init(
                appContext,
                appId,
                appSecret,
                new ErrorCallback() {
                    @Override
                    public void onError(String tag, String message, Throwable throwable) {
                        AuthLog.warn(tag, message + " throwable = " + throwable.getMessage());
                    }

                    @Override
                    public void onInfo(String tag, String message) {
                        AuthLog.info(tag, message);
                    }
                });
        boolean result = ctSdk.isMobileDataEnabled();
        AuthLog.debug("Ct2AuthImpl", "isMobileDataEnabled : " + result);
        return result;
    }

    /**
     * Result codes in this list are reported as 2017 instead of 7001; the list is built with an
     * instance initialiser and stays mutable.
     */
    public static final List<Integer> ignoredErrorCodes =
            new ArrayList<Integer>() {
                {
                    add(-6);
                    add(-20005);
                    add(-20006);
                }
            };
}
