package config;

import com.telteria.exam.App;

import storage.Logger;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a settings file from the assets (name + ".properties"); its values are the defaults of the
 * server, h5 and cdn addresses (keys server_url, h5_url, cdn_url).
 */
public class ConfigLoader {

	private static final Properties values = new Properties();

	/**
	 * Each call adds to the same values, so a later file replaces earlier keys.
	 */
	public static void load(String name) {
		InputStream in = null;
		try {
			in = App.getContext().getAssets().open(name + ".properties");
			// A missing or unreadable file is only logged; get then returns the defaults passed to
			// it.
			values.load(in);
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	public static String get(String key, String def) {
		return values.getProperty(key, def);
	}
}
