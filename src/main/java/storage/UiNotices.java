package storage;

import android.widget.Toast;

import com.telteria.exam.App;

/** App-wide UI notices. */
public class UiNotices {
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static final UiNotices instance = new UiNotices();

	public static UiNotices getInstance() {
		return instance;
	}

	/** Called after AppConfig's screen size changed; nothing in this app keeps a size of its own. */
	public void onScreenSizeChanged() {
	}

	public void showToast(String message) {
		// The application context lets this run without an activity, but the calling thread still
		// needs a Looper.
		Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
	}
}
