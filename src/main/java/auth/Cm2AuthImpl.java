/*
 * Concrete handler for the SDK_NAME_CM2 login SDK, built on Cm2AuthImplBase. create registers a
 * factory that yields this class and returns the shared singleton. invoke adds warm-up and
 * login-activity checks ahead of the base commands. Phone-info prefetch and login go through the
 * SDK and come back via ResultCallback into the base report methods.
 */
package auth;

import android.content.Context;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import app.garrovia.AuthLog;
import app.garrovia.ManifestUtil;

import core.AuthBase;
import core.AuthListener;

import config.AuthConfig;

import org.json.JSONObject;

public class Cm2AuthImpl extends Cm2AuthImplBase {
    public static AuthBase create(Context context) {
        // The factory is used only while the singleton is still null; once one exists, later calls
        // return it unchanged.
        setFactory(new Cm2AuthFactory() {
            @Override
            public Cm2AuthImplBase create(Context context) {
                return new Cm2AuthImpl();
            }
        });
        return getInstance(context);
    }

    @Override
    public Object invoke(int cmd, Object extra) {
        if (ACTION_WARM_UP == cmd) {
            // There is no return here, so after warming up the command also falls through to the
            // base dispatch.
            sdk.warmUp();
        } else if (AuthBase.ACTION_HAS_LOGIN_ACTIVITY == cmd) {
            return hasLoginActivity((Context) extra);
        } else if (AuthBase.ACTION_IS_LOGIN_ACTIVITY == cmd) {
            return (extra instanceof GenLoginAuthActivity);
        }
        return super.invoke(cmd, extra);
    }

    @Override
    public void preGetPhoneInfo(final AuthListener listener) {
        sdkName = SDK_NAME_CM2;
        AuthLog.info("Cm2AuthImpl", "preGetPhoneInfo appId: " + appId + " appKey: ***");

        sdk.preGetPhoneInfo(appId, appKey, new ResultCallback() {
            @Override
            public void onResult(boolean successed, int code, JSONObject result) {
                // When the reply arrives through onEvent, successed is true, so reportPhoneInfo
                // takes its isLoginSdk branch.
                reportPhoneInfo(successed, result, listener);
            }
        });
    }

    @Override
    public void login(final AuthListener listener) {
        sdkName = SDK_NAME_CM2;
        AuthLog.info("Cm2AuthImpl", "login appId: " + appId + " appKey: ***");

        AuthConfig config = new AuthConfig.Builder().build();

        // Set before super.login so that the SDK login started there runs with this default
        // config.
        sdk.setConfig(config);

        super.login(listener);
    }

    public boolean hasLoginActivity(Context context) {
        try {
            Class<?> claz = GenLoginAuthActivity.class;
            if (!ManifestUtil.isActivityRegistered(context, claz)) {
                AuthLog.warn("Cm2AuthImpl", "AndroidManifest.xml missing required activity: " + claz.getCanonicalName());
                return false;
            }

            return true;
        } catch (Throwable t) {
            AuthLog.exception("Cm2AuthImpl", "hasActivityResolves", t);
            return false;
        }
    }
}
