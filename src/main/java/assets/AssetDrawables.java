/*
 * Opens the asset through the App context's AssetManager and decodes it with
 * Drawable.createFromStream; any exception gives null, with a warning logged only after
 * setDebug(true).
 */
package assets;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.telteria.exam.App;

import java.io.InputStream;

/** Images from the app's assets, at their pixel size; null when missing. */
public class AssetDrawables {
	private static boolean debug = false;

	public static void setDebug(boolean on) {
		debug = on;
	}

	public static Drawable load(String path) {
		InputStream in = null;
		try {
			in = App.getContext().getAssets().open(path);
			return Drawable.createFromStream(in, null);
		} catch (Exception e) {
			if (debug) Log.w("AssetDrawables", "no image " + path, e);
			return null;
		} finally {
			// The stream is closed on every path, and an error while closing is dropped so the
			// returned result stands.
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	public static Drawable loadDrawable(String path) {
		return load(path);
	}
}
