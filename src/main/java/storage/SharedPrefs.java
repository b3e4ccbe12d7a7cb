package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key/value store in one SharedPreferences file. Writes go to a shared editor and reach
 * the file on commit() (waits, returns success) or save() (in the background).
 */
public class SharedPrefs {
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;

	/**
	 * Must run before any other method; prefs and editor stay null until then.
	 */
	public static void init(Context context) {
		prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// One editor is shared by every caller, so all pending puts are written together by the
		// next commit or save.
		editor = prefs.edit();
	}

	public static int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	public static String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public static void putInt(String key, int value) {
		// Reads return the old value until commit or save runs.
		editor.putInt(key, value);
	}

	public static void putString(String key, String value) {
		editor.putString(key, value);
	}

	public static void remove(String key) {
		editor.remove(key);
	}

	public static boolean commit() {
		return editor.commit();
	}

	public static void save() {
		editor.apply();
	}

	/** Whether a file failed to open before (see markFileError). */
	public static boolean isRecorded(String path, boolean def) {
		// The key is the prefix plus the full path, e.g. "FILE_ERROR_/sdcard/a.txt".
		return prefs.getBoolean("FILE_ERROR_" + path, def);
	}

	public static void markFileError(String path, boolean failed) {
		editor.putBoolean("FILE_ERROR_" + path, failed);
	}

	/** The text offset a file was left at. */
	public static int getSavedOffset(String path, int def) {
		return prefs.getInt("FILE_OFFSET_" + path, def);
	}

	public static void saveOffset(String path, int offset) {
		editor.putInt("FILE_OFFSET_" + path, offset);
	}
}
