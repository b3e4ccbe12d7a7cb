/*
 * Static logging calls that take a tag and message, or an exception; log takes the message before
 * the tag.
 */
package storage;

public class Logger {
	public static void logInfo(String tag, String msg) {
	}

	public static void logException(Exception ex) {
	}

	public static void logDebug(String tag, String msg) {
	}

	public static void logWarning(String tag, String msg) {
	}

	public static void log(String msg, String tag) {
	}
}
