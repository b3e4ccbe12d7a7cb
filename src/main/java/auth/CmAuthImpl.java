/*
 * Concrete handler for the SDK_NAME_CM login SDK on top of CmAuthImplBase. create registers a
 * factory yielding this class, then returns the shared singleton. invoke adds warm-up and
 * login-activity checks before the base commands, and login applies a default AuthConfig before
 * the base login. It leaves the static sdkName as the base class set it.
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

public class CmAuthImpl extends CmAuthImplBase {
    public static AuthBase create(Context context) {
        // Only consulted while no singleton exists yet.
        setFactory(new CmAuthFactory() {
            @Override
            public CmAuthImplBase create(Context context) {
                return new CmAuthImpl();
            }
        });
        return getInstance(context);
    }

    @Override
    public Object invoke(int cmd, Object extra) {
        if (ACTION_WARM_UP == cmd) {
            // Falls through to the base dispatch after warming up.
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
        AuthLog.info("CmAuthImpl", "preGetPhoneInfo appId: " + appId + " appKey: ***");

        sdk.preGetPhoneInfo(appId, appKey, new ResultCallback() {
            @Override
            public void onResult(boolean successed, int code, JSONObject result) {
                // successed is true when the call comes through onEvent, which selects the
                // isLoginSdk parsing.
                reportPhoneInfo(successed, result, listener);
            }
        });
    }

    @Override
    public void login(final AuthListener listener) {
        AuthLog.info("CmAuthImpl", "login appId: " + appId + " appKey: ***");

        AuthConfig config = new AuthConfig.Builder().build();

        // Applied before super.login, which is where the SDK login starts.
        sdk.setConfig(config);

        super.login(listener);
    }

    public boolean hasLoginActivity(Context context) {
        try {
            Class<?> claz = GenLoginAuthActivity.class;
            if (!ManifestUtil.isActivityRegistered(context, claz)) {
                AuthLog.warn("CmAuthImpl", "AndroidManifest.xml missing required activity: " + claz.getCanonicalName());
                return false;
            }

            return true;
        } catch (Throwable t) {
            AuthLog.exception("CmAuthImpl", "hasActivityResolves", t);
            return false;
        }
    }
}
