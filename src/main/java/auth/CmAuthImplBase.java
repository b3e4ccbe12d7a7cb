/*
 * Shared base for the SDK_NAME_CM login SDK. It lazily builds one instance in a static volatile
 * field through the registered factory and hands it an SdkHandle. init records the app id and key,
 * and login forwards them to the SDK. Its two report methods convert the SDK's JSON into one
 * listener onResult call each, with login codes in the 6000 range, phone-info codes in the 7000
 * range and 103119 mapped to 2017 for both. invoke handles debug, release and SDK-info commands
 * before deferring to AuthBase.
 */
package auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.garrovia.AuthLog;
import util.HashUtil;

import core.AuthBase;
import core.AuthListener;

import cmsdk.CipherReflector;
import cmsdk.SdkHandle;

import org.json.JSONObject;

public abstract class CmAuthImplBase extends AuthBase {
    /**
     * Static, so the name reported to the listener is shared by every instance of this class.
     */
    protected static String sdkName = SDK_NAME_CM;

    protected static volatile AuthBase instance;

    protected SdkHandle sdk;
    protected String appId;
    protected String appKey;

    private static CmAuthFactory factory;

    public static void setFactory(CmAuthFactory factory) {
        CmAuthImplBase.factory = factory;
    }

    public interface CmAuthFactory {
        /**
         * create current auth implementation instance.
         */
        CmAuthImplBase create(Context context);
    }

    /**
     * Double-checked locking on a volatile field. It returns null if the SDK is absent or
     * creation fails, and retries on each later call. setFactory must be called beforehand.
     */
    public static AuthBase getInstance(Context context) {
        if (instance == null) {
            synchronized (CmAuthImplBase.class) {
                if (instance == null) {
                    try {
                        SdkHandle handle = SdkHandle.obtain(context);
                        CmAuthImplBase impl = factory.create(context);
                        impl.sdk = handle;
                        context.getApplicationContext();

                        // Assigned after sdk is wired in, so the volatile write makes the handle
                        // visible to threads that read instance.
                        instance = impl;
                    } catch (NoClassDefFoundError e) {
                        AuthLog.notice("CmAuthImplBase", "init Did not find cm sdk " + sdkName);
                    } catch (Throwable t) {
                        AuthLog.error("CmAuthImplBase", "init cm sdk failed:", t);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public Object invoke(int cmd, Object extra) {
        if (ACTION_SET_DEBUG == cmd) {
            // extra must be a Boolean; the debug flag goes to CipherReflector and the command then
            // continues to AuthBase.
            CipherReflector.setDebugEnabled((Boolean) extra);
        } else if (ACTION_RELEASE == cmd) {
            sdk.release();
        } else if (cmd == ACTION_GET_SDK_INFO) {
            // extra must be a Context; the SDK gets its application context, and the SDK's reply
            // replaces the base result.
            Context ctx = ((Context) extra).getApplicationContext();
            return sdk.attachContext(ctx);
        }
        return super.invoke(cmd, extra);
    }

    @Override
    public void init(String appId, String appKey, int authType, Bundle config) {
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getSdkName() {
        return sdkName;
    }

    @Override
    public void login(final AuthListener listener) {
        AuthLog.verbose("CmAuthImplBase", "login appId: " + appId + " appKey:***");
        // The callback's flag and code are dropped; only the JSON reaches reportLoginResult.
        sdk.login(appId, appKey, new ResultCallback() {
            @Override
            public void onResult(boolean successed, int code, JSONObject result) {
                reportLoginResult(result, listener);
            }
        });
    }

    protected void reportLoginResult(JSONObject jsonObject, AuthListener listener) {
        try {
            AuthLog.debug("CmAuthImplBase", "cm loginAuth=" + jsonObject);

            // Throws on a null payload, which the catch block turns into ec 6001.
            String raw = jsonObject.toString();

            int resultCode = jsonObject.optInt("resultCode", -1);
            String accessToken = jsonObject.optString("token");

            boolean successful = false;
            String resultStatus;
            // The status becomes success on 103000 even with an empty token, yet successful needs
            // a token, so 103000 without one ends as RESULT_SUCCESS with ec 6001.
            if (resultCode == 103000) {
                successful = !TextUtils.isEmpty(accessToken);
                resultStatus = AuthBase.RESULT_SUCCESS;
            } else if (resultCode == 200020 || resultCode == 200040) {
                resultStatus = AuthBase.RESULT_SUCCESS;
            } else {
                resultStatus = "";
            }

            String resultDesc = jsonObject.optString("resultDesc");
            if (HashUtil.isEmpty(resultDesc)) {
                resultDesc = jsonObject.optString("desc");
            }
            String authtype = jsonObject.optString("authType");
            // The SDK's authType reaches the listener only through this bundle, under cm_authtype.
            Bundle extra = new Bundle();
            extra.putString("cm_authtype", authtype);

            int ec = -1;

            // Checked in order: 200020 maps to 6002 and 200040 to 6003, both with status
            // RESULT_SUCCESS; 103902 maps to 6006; anything else, including -1 for a missing code,
            // maps to 6001.
            if (successful) {
                ec = 6000;
            } else if (resultCode == 200020) {
                ec = 6002;
            } else if (resultCode == 200040) {
                ec = 6003;
            } else if (resultCode == 103119) {
                ec = 2017;
            } else if (resultCode == 103902) {
                ec = 6006;
            } else {
                ec = 6001;
            }

            listener.onResult(sdkName, raw, ec, resultStatus,
                    resultCode,
                    resultDesc,
                    accessToken, "",
                    "",
                    extra);
        } catch (Throwable t) {
            AuthLog.error("CmAuthImplBase", "cmcc loginAuth e:", t);

            String raw = (jsonObject != null) ? jsonObject.toString() : "";
            String msg = t.getMessage();
            // Errors still reach the listener, with ec 6001, resultCode -1, the throwable's
            // message and a null bundle.
            listener.onResult(sdkName, raw, 6001, "", -1, msg, "", "", "", null);
        }
    }

    /**
     * report the result of getPhoneInfo
     */
    protected void reportPhoneInfo(final boolean isLoginSdk, JSONObject jsonObject, AuthListener listener) {
        // Defaults describe a failure, so a null payload ends with ec 7001, resultCode -1 and
        // empty raw text.
        String raw = "";

        String resultStatus = "";
        int resultCode = -1;
        String resultDesc = "";

        String accessToken = "";
        String phone = "";
        String operatortype = "";
        int ec = -1;
        try {
            AuthLog.debug("CmAuthImplBase", "CM getPhoneInfo jsonObject: " + jsonObject);
            AuthLog.debug("CmAuthImplBase", "CM getPhoneInfo isUiSdk: " + isLoginSdk);

            if (jsonObject != null) {
                raw = jsonObject.toString();

                boolean successful = false;
                if (isLoginSdk) {
                    resultCode = jsonObject.optInt("resultCode", -1);
                    // Here desc is a boolean flag that must be true together with 103000;
                    // resultDesc and phone are left empty.
                    boolean isSuccess = jsonObject.optBoolean("desc");
                    if (resultCode == 103000 && isSuccess) {
                        successful = true;
                    }
                } else {
                    resultCode = jsonObject.optInt("resultCode", -1);
                    resultDesc = jsonObject.optString("desc");
                    // securityphone is read only on this path, so only it can return a phone
                    // number.
                    phone  = jsonObject.optString("securityphone");
                    if (resultCode == 103000  ) {
                        successful = true;
                    }
                }

                // 103119 keeps the SDK's desc with ec 2017, while other failures get a fixed
                // message and 7001.
                if (successful) {
                    ec = 7000;
                } else if (resultCode == 103119) {
                    ec = 2017;
                } else {
                    resultDesc = "getPhoneInfo result failed";
                    ec = 7001;
                }
            } else {
                AuthLog.warn("CmAuthImplBase", "CM getPhoneInfo result error, result is null");
                ec = 7001;
            }

            // Status, token and operator type are always sent empty.
            listener.onResult(sdkName, raw, ec, resultStatus,
                    resultCode, resultDesc,
                    accessToken, phone, operatortype, null);
        } catch (Throwable t) {
            AuthLog.error("CmAuthImplBase", "CM getPhoneInfo result error." + t.getMessage(), t);

            String msg = t.getMessage();
            String rawDatas = (jsonObject != null) ? jsonObject.toString() : "";
            // Any throw in the try, the listener's included, lands here as ec 7001 with resultCode
            // -1.
            listener.onResult(sdkName, rawDatas, 7001,
                    "", -1, msg, "", "", "", null);
        }
    }
}
