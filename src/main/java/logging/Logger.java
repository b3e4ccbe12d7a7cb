/*
 * Logs under tag App at debug or info level, or as an error under the caller's tag; null messages
 * print as "null".
 */
package logging;

import android.util.Log;

public class Logger {
	private static final String TAG = "App";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
