package storage;

import android.os.SystemClock;

/** Rejects a click that comes within 500 ms of the last accepted one. */
public class ClickGuard {
	private static final long INTERVAL = 500;
	private static long lastClickTime;

	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		// Zero means no click yet. Rejected clicks leave lastClickTime alone, so the window never
		// extends.
		if (lastClickTime != 0 && now - lastClickTime < INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
