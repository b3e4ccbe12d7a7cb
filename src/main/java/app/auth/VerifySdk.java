/*
 * Static entry point whose methods each forward their arguments unchanged to the VerifyCore static
 * method of the same name, and return its result where there is one. Loading the class first runs
 * a static initializer that registers VerifyService with ReportSender under the JVERIFICATION type
 * name.
 */
package app.auth;

import android.content.Context;

import cn.jiguang.api.SdkType;
import e1.ReportSender;
import app.verify.ui.VerifyCore;
import verify.core.VerifyService;

public class VerifySdk {

    public static final int CODE_OK = 0;

    static {
        // Runs once, when VerifySdk is initialized, so the registration happens before the first
        // forwarded call.
        ReportSender.register(SdkType.JVERIFICATION.name(), VerifyService.class);
    }

    public static boolean isSupported(Context context) {
        return VerifyCore.isSupported(context);
    }

    public static void dismissAuthPage() {
        VerifyCore.dismissAuthPage();
    }

    public static void preGetPhoneNumber(Context context, GenericCallback<String> callback) {
        VerifyCore.preGetPhoneNumber(context, callback);
    }

    public static void loginAuth(Context context, boolean enabled, PairCallback callback, ActionCallback actionCallback) {
        VerifyCore.loginAuth(context, enabled, callback, actionCallback);
    }

    public static void requestAuthCode(Context context, int timeoutMs, CodeCallback callback) {
        VerifyCore.requestAuthCode(context, timeoutMs, callback);
    }

    public static void setLoginConfig(LoginConfig config) {
        VerifyCore.setLoginConfig(config);
    }

    public static void setDebugMode(boolean debug) {
        VerifyCore.setDebugMode(debug);
    }

}
