/**
 * Stand-in for the carrier one-key sign-in SDK (JVerification) behind app.auth.VerifySdk, which is
 * not served. One-key login needs a ready SIM; then loginAuth answers 6000 with a login token
 * standing for the SIM's number ("onekey:" + base64 of it), which the app's server exchanges for
 * an access token. No auth page is drawn: loginAuth reports one opened (action 1) and closing it
 * reports action 2.
 */
package app.verify.ui;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.auth.ActionCallback;
import app.auth.CodeCallback;
import app.auth.GenericCallback;
import app.auth.LoginConfig;
import app.auth.PairCallback;

public class VerifyCore {

	private static final String TOKEN_PREFIX = "onekey:";

	private static LoginConfig loginConfig;
	private static ActionCallback pageCallback;
	private static boolean pageOpen;

	public static boolean isSupported(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	private static String loginToken(Context context) {
		if (!isSupported(context)) {
			return null;
		}
		String number = null;
		try {
			number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
		}
		if (number == null || number.isEmpty()) {
			return null;
		}
		return TOKEN_PREFIX + Base64.encodeToString(number.getBytes(), Base64.NO_WRAP);
	}

	public static void preGetPhoneNumber(Context context, GenericCallback<String> callback) {
		if (loginToken(context) != null) {
			callback.onValue(7000, "pre-login ok");
		} else {
			callback.onValue(7001, "one-key login not available");
		}
	}

	public static void requestAuthCode(Context context, int timeoutMs, CodeCallback callback) {
		String token = loginToken(context);
		if (token != null) {
			callback.onCodeResult(2000, token);
		} else {
			callback.onCodeResult(2016, "one-key login not available");
		}
	}

	public static void loginAuth(Context context, boolean enabled, PairCallback callback, ActionCallback actionCallback) {
		String token = loginToken(context);
		if (token == null) {
			callback.onPairResult(6001, "one-key login not available", "");
			return;
		}
		pageOpen = true;
		pageCallback = actionCallback;
		if (actionCallback != null) {
			actionCallback.onResult(1, "auth page opened");
		}
		callback.onPairResult(6000, token, "");
		// enabled: the page closes itself after a login
		if (enabled) {
			dismissAuthPage();
		}
	}

	public static void dismissAuthPage() {
		if (!pageOpen) {
			return;
		}
		pageOpen = false;
		if (pageCallback != null) {
			pageCallback.onResult(2, "auth page closed");
		}
		pageCallback = null;
	}

	public static void setLoginConfig(LoginConfig config) {
		loginConfig = config;
	}

	public static void setDebugMode(boolean debug) {
	}
}
