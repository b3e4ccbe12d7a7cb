package callback;

import android.util.Log;

import com.lib.base.exception.ResultException;

/**
 * What HttpCallback does when an implementer does not say otherwise: errors are logged.
 */
public class HttpCallbackDefaults {

	public static void onStart(HttpCallback<?> callback) {
	}

	public static void onError(HttpCallback<?> callback, ResultException e) {
		// Logs only code and message; the stack trace is not written.
		Log.e("HttpCallback", e.getCode() + " " + e.getMessage());
	}

	public static void onComplete(HttpCallback<?> callback) {
	}
}
