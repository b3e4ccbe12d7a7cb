/*
 * Shared base for the SDK_NAME_CM2 login SDK, keeping one lazily built instance in a static
 * volatile field. That instance is created by the registered factory and given an SdkHandle. init
 * stores the app id and key that login passes to the SDK. Both report methods turn the SDK's JSON
 * into a single listener onResult call. Login replies map to codes in the 6000 range and
 * phone-info replies to the 7000 range, and 103119 maps to 2017 in both.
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

public abstract class Cm2AuthImplBase extends AuthBase {
    /**
     * Static and shared by every instance; subclasses may overwrite it before SDK calls, and both
     * report methods pass it to the listener.
     */
    protected static String sdkName = SDK_NAME_CM2;

    protected static volatile AuthBase instance;

    protected SdkHandle sdk;
    protected String appId;
    protected String appKey;

    private static Cm2AuthFactory factory;

    public static void setFactory(Cm2AuthFactory factory) {
        Cm2AuthImplBase.factory = factory;
    }

    public interface Cm2AuthFactory {
        /**
         * create current auth implementation instance.
         */
        Cm2AuthImplBase create(Context context);
    }

    /**
     * Uses double-checked locking around a volatile field. It returns null while the SDK
     * classes cannot be loaded or construction throws, and tries again on the next call.
     * setFactory must run first, or factory.create throws and is logged here.
     */
    public static AuthBase getInstance(Context context) {
        if (instance == null) {
            synchronized (Cm2AuthImplBase.class) {
                if (instance == null) {
                    try {
                        SdkHandle handle = SdkHandle.obtain(context);
                        Cm2AuthImplBase impl = factory.create(context);
                        impl.sdk = handle;
                        context.getApplicationContext();

                        // Published only after sdk is set, so a thread that sees the volatile
                        // instance also sees its handle.
                        instance = impl;
                    } catch (NoClassDefFoundError e) {
                        AuthLog.notice("Cm2AuthImplBase", "init Did not find cm sdk " + sdkName);
                    } catch (Throwable t) {
                        AuthLog.error("Cm2AuthImplBase", "init cm sdk failed:", t);
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public Object invoke(int cmd, Object extra) {
        if (ACTION_SET_DEBUG == cmd) {
            // extra must be a Boolean. The flag is set on CipherReflector, not on this instance,
            // and the command still reaches AuthBase afterwards.
            CipherReflector.setDebugEnabled((Boolean) extra);
        } else if (ACTION_RELEASE == cmd) {
            sdk.release();
        }  else if (cmd == ACTION_GET_SDK_INFO) {
            // extra must be a Context. The SDK receives its application context, and the SDK's
            // reply is returned instead of the base result.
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
        AuthLog.verbose("Cm2AuthImplBase", "login appId: " + appId + " appKey:***");

        // Only the JSON payload is used; the callback's success flag and code are ignored.
        sdk.login(appId, appKey, new ResultCallback() {
            @Override
            public void onResult(boolean successed, int code, JSONObject result) {
                reportLoginResult(result, listener);
            }
        });
    }

    protected void reportLoginResult(JSONObject jsonObject, AuthListener listener) {
        try {
            AuthLog.debug("Cm2AuthImplBase", "cm loginAuth=" + jsonObject);

            // A null payload throws here, and the catch block reports it with code 6001.
            String raw = jsonObject.toString();

            int resultCode = jsonObject.optInt("resultCode", -1);
            String accessToken = jsonObject.optString("token");

            boolean successful = false;
            String resultStatus;
            // 103000 sets the status to success even when the token is empty, but only a non-empty
            // token sets successful. For example, code 103000 with no token yields RESULT_SUCCESS
            // with ec 6001.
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
            Bundle extra = new Bundle();
            extra.putString("cm_authtype", authtype);

            int ec = -1;

            // Checked in order: 200020 gives ec 6002 with status RESULT_SUCCESS, 103902 gives 6006
            // with an empty status, and any unlisted code, including a missing one read as -1,
            // gives 6001.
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
            AuthLog.error("Cm2AuthImplBase", "cmcc loginAuth e:", t);

            String raw = (jsonObject != null) ? jsonObject.toString() : "";
            String msg = t.getMessage();
            // After any failure the listener still gets a call with ec 6001, resultCode -1, the
            // throwable's message, an empty token and a null bundle.
            listener.onResult(sdkName, raw, 6001, "", -1, msg, "", "", "", null);
        }
    }

    /**
     * report the result of getPhoneInfo
     */
    protected void reportPhoneInfo(final boolean isLoginSdk, JSONObject jsonObject, AuthListener listener) {
        // Each field starts at its failure default, so a null payload reports ec 7001 with
        // resultCode -1 and empty raw text.
        String raw = "";

        String resultStatus = "";
        int resultCode = -1;
        String resultDesc = "";

        String accessToken = "";
        String phone = "";
        String operatortype = "";
        int ec = -1;
        try {
            AuthLog.debug("Cm2AuthImplBase", "CM getPhoneInfo jsonObject: " + jsonObject);
            AuthLog.debug("Cm2AuthImplBase", "CM getPhoneInfo isUiSdk: " + isLoginSdk);

            if (jsonObject != null) {
                raw = jsonObject.toString();

                boolean successful = false;
                if (isLoginSdk) {
                    resultCode = jsonObject.optInt("resultCode", -1);
                    // In this branch desc is read as a boolean and must be true alongside 103000,
                    // or the reply counts as failed; resultDesc and phone stay empty here.
                    boolean isSuccess = jsonObject.optBoolean("desc");
                    if (resultCode == 103000 && isSuccess) {
                        successful = true;
                    }
                } else {
                    resultCode = jsonObject.optInt("resultCode", -1);
                    resultDesc = jsonObject.optString("desc");
                    // Only this branch supplies a phone number, taken from securityphone.
                    phone  = jsonObject.optString("securityphone");
                    if (resultCode == 103000  ) {
                        successful = true;
                    }
                }

                // On 103119 the SDK's desc is kept and ec is 2017; any other failure replaces desc
                // with a fixed message and uses 7001.
                if (successful) {
                    ec = 7000;
                } else if (resultCode == 103119) {
                    ec = 2017;
                } else {
                    resultDesc = "getPhoneInfo result failed";
                    ec = 7001;
                }
            } else {
                AuthLog.warn("Cm2AuthImplBase", "CM getPhoneInfo result error, result is null");
                ec = 7001;
            }

            // resultStatus, accessToken and operatortype are never filled in, so the listener gets
            // them empty.
            listener.onResult(sdkName, raw, ec, resultStatus,
                    resultCode, resultDesc,
                    accessToken, phone, operatortype, null);
        } catch (Throwable t) {
            AuthLog.error("Cm2AuthImplBase", "CM getPhoneInfo result error." + t.getMessage(), t);

            String msg = t.getMessage();
            String rawDatas = (jsonObject != null) ? jsonObject.toString() : "";
            // Any throw inside the try, including one from the listener, ends here with ec 7001
            // and resultCode -1.
            listener.onResult(sdkName, rawDatas, 7001,
                    "", -1, msg, "", "", "", null);
        }
    }
}
